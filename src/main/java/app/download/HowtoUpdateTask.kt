/*
 * Keeps a locally stored PDF manual in step with the server's build marker. getHowtoVersion
 * compares the stored marker with the remote one, doInBackground downloads only when they differ,
 * and downloadHowto saves the PDF before the new marker. The outcome reaches the listener on the
 * main thread as a single boolean.
 */
package app.download

import android.os.AsyncTask
import android.util.Log
import app.ui.NetUtils
import app.util.FileUtils
import de.raltelix.hsk.content.MainConfig
import java.io.File

class HowtoUpdateTask(private val listener: HowtoUpdateListener): AsyncTask<String, Any, Boolean>()
{
    private val tag = HowtoUpdateTask::class.java.simpleName
    interface HowtoUpdateListener
    {
        fun onHowtoUpdated(success: Boolean)
    }

    private fun downloadHowto(buildversion: ByteArray): Boolean
    {
        val resp = NetUtils.getWithCookies("https://www.vendor.example/static/pdf/aufmass-app-anleitung/aufmass-app-anleitung.pdf")
        if(resp.first.statusCode != 200) return false
        // download ok, write file
        val destfile = File(MainConfig.aufmassHowtoDirectory, "aufmass-app-anleitung.pdf")
        Log.d(tag, "doDownloadHowto: $destfile")
        FileUtils.writeBytes(destfile, resp.first.data)
        // The marker is written after the PDF, so if saving the PDF throws, the old marker stays
        // and the next run downloads again.
        FileUtils.writeBytes(File(MainConfig.aufmassHowtoDirectory, "aufmassHowtoVersion"), buildversion)
        return true
    }

    private fun getHowtoVersion(): ByteArray?
    {
        val versionFile = File(MainConfig.aufmassHowtoDirectory,"aufmassHowtoVersion")
        val currentBuildVersion = if(versionFile.isFile) FileUtils.readText(versionFile) else "noHowto"
        Log.d(tag, "currentBuildVersion: '$currentBuildVersion'")
        val remoteResponse = NetUtils.getWithCookies( "https://www.vendor.example/static/pdf/aufmass-app-anleitung/lastBuildDate")
        if(remoteResponse.first.statusCode != 200)
        {
            return null
        }
        val remoteLastBuild = remoteResponse.first.data
        Log.d(tag, "remoteLastBuildVersion: '${String(remoteLastBuild)}'")
        // For example, a stored "A" and a remote "A" give an empty array, meaning up to date,
        // while a remote "B" returns its bytes for storing. The "noHowto" fallback makes a missing
        // marker file count as outdated. An empty remote body also yields an empty array and so
        // reads as up to date.
        return when (currentBuildVersion) {
            String(remoteLastBuild) -> ByteArray(0)
            else ->  remoteLastBuild
        }
    }

    override fun doInBackground(vararg params: String): Boolean
    {
        try
        {
            Log.d(tag, "doInBackground")
            val lastBuild = getHowtoVersion() ?: return false
            if(lastBuild.isEmpty())
            {
                Log.d(tag, "aufmass HOWTO up to date")
                return true
            }
            else
            {
                Log.d(tag, "aufmass HOWTO needs update")
                // doDownloadHowto needs the remote buildversion
                return downloadHowto(lastBuild)
            }
        }
        catch(e: Exception)
        {
            Log.e(tag, e.toString())
        }
        return false
    }

    override fun onPostExecute(result: Boolean)
    {
        super.onPostExecute(result)
        Log.d(tag, "onPostExecute: $result")
        listener.onHowtoUpdated(result)
    }
}
