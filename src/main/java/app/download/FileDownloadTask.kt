/*
 * Fetches one file by download key on a background thread and hands its bytes, or null on any
 * failure, to the listener on the main thread.
 */
package app.download

import android.os.AsyncTask
import android.util.Log
import app.ui.NetUtils

class FileDownloadTask(private val listener: FileDownloadListener): AsyncTask<String, Int, ByteArray?>()
{
    private val tag = FileDownloadTask::class.java.simpleName
    interface FileDownloadListener
    {
        // bytes is null when the download failed.
        fun onFileDownloaded(bytes: ByteArray?)
    }

    override fun doInBackground(vararg params: String?): ByteArray?
    {
        try
        {
            Log.d(tag, "doInBackground")
            // params must hold the base URL first and the key second; a missing or null entry
            // throws, and the exception is caught and turned into null.
            val baseurl = params[0]!!
            val dlkey = params[1]!!
            val res = NetUtils.getWithCookies("$baseurl/file/download/$dlkey")
            // An error answer carries no file.
            if (res.first.statusCode != 200) return null
            return res.first.data
        }
        catch(e: Exception)
        {
            Log.e(tag, e.toString())
        }
        return null
    }

    override fun onPostExecute(result: ByteArray?)
    {
        super.onPostExecute(result)
        listener.onFileDownloaded(result)
    }
}
