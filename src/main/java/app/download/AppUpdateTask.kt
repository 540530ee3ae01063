/*
 * Keeps a locally unpacked app bundle in step with the server on a background thread.
 * doInBackground first asks getAppUpdateHash whether the stored hash differs from the remote one;
 * only if it does is the archive fetched with downloadAppZip, the storage directory cleared, the
 * archive unpacked with unzipApp and the new hash stored. Every failure, including any exception,
 * ends as false, and onPostExecute hands that single boolean to the listener on the main thread.
 */
package app.download

import android.os.AsyncTask
import android.util.Log
import app.ui.NetUtils
import com.github.kittinunf.result.getOrNull
import app.util.FileUtils
import de.raltelix.hsk.content.MainConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

class AppUpdateTask(private val listener: AppUpdateListener): AsyncTask<String, Any, Boolean>()
{
    private val tag = AppUpdateTask::class.java.simpleName
    interface AppUpdateListener
    {
        fun onAppUpdated(success: Boolean)
    }

    private fun downloadAppZip(): File?
    {
        val resp = NetUtils.getWithCookies("https://www.vendor.example/aufmass/downloadApp")
        if(resp.first.statusCode != 200) return null
        // download ok, write file
        val destfile = File(MainConfig.dataDirectory, "aufmassapp.zip")
        Log.d(tag, "doDownloadZipfile: $destfile")
        FileUtils.writeBytes(destfile, resp.first.data)
        return destfile
    }

    private fun unzipApp(zipfile: File)
    {
        // The base is made canonical because isInside compares its plain path text against the
        // canonical paths of the entries.
        val baseDir = File(MainConfig.dataDirectory, ".").canonicalFile
        ZipFile(zipfile).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                zip.getInputStream(entry).use { input ->
                    Log.d(tag, "current entry: ${entry.name}")
                    val unpackedFile = File(MainConfig.dataDirectory, entry.name)
                    Log.d(tag, "unpackedFile: $unpackedFile")
                    // An entry such as "../x" resolves above the base, so the whole unpack stops
                    // with an IOException, which doInBackground turns into false.
                    if(!isInside(baseDir, unpackedFile))
                    {
                        throw IOException("zip entry outside of target directory: ${entry.name}")
                    }
                    if(entry.isDirectory)
                    {
                        unpackedFile.mkdirs()
                    }
                    else
                    {
                        FileOutputStream(unpackedFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
        // The archive is removed only after every entry was written; if an exception is thrown, it
        // stays on disk.
        zipfile.delete()
    }

    private fun isInside(baseDir: File, file: File): Boolean
    {
        val basePath = baseDir.path
        val filePath = file.canonicalPath
        // The separator is appended so that a base of "/data" accepts "/data/a" but rejects
        // "/data2/a"; trimming first avoids a doubled separator when the base already ends with
        // one.
        return filePath == basePath || filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }

    private fun getAppUpdateHash(toplevel: File): String?
    {
        val appHashFile = File(toplevel,"currentAufmassAppHash")
        val currentBuildVersion = if(appHashFile.isFile) FileUtils.readText(appHashFile) else "noApp"
        Log.d(tag, "current local BuildVersion: '$currentBuildVersion'")
        val remoteResponse = NetUtils.getWithCookies( "https://www.vendor.example/aufmass/getAppHash")
        val remoteLastBuildHash = remoteResponse.second.getOrNull()
        if(remoteResponse.first.statusCode != 200 || remoteLastBuildHash == null) return null
        Log.d(tag, "remoteLastBuildVersion: '$remoteLastBuildHash'")
        // There are three outcomes: null means the check failed, an empty string means up to date,
        // and any other value is the new hash to store. The "noApp" fallback makes a missing hash
        // file count as outdated unless the server answers exactly "noApp".
        return if(currentBuildVersion != remoteLastBuildHash) remoteLastBuildHash else ""
    }

    override fun doInBackground(vararg params: String): Boolean
    {
        try
        {
            Log.d(tag, "doInBackground")
            // check buildversion
            val topLevel = MainConfig.aufmassAppStorageDirectory ?: return false
            val lastBuild = getAppUpdateHash(topLevel) ?: return false
            if(lastBuild.isEmpty())
            {
                Log.d(tag, "aufmass App up to date")
                return true
            }
            Log.d(tag, "aufmassapp needs update")
            val zipFile = downloadAppZip() ?: return false
            // From here on, a failed unpack leaves the hash file deleted, so the next run reads
            // "noApp" and downloads again.
            topLevel.deleteRecursively()
            unzipApp(zipFile)
            // write lastBuild to file
            FileUtils.writeText(File(topLevel, "currentAufmassAppHash"), lastBuild)
            return true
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
        listener.onAppUpdated(result)
    }
}
