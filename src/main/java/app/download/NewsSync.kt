/*
 * Refreshes the cached news list together with each entry's key-visual image and its HTML body, at
 * most about once every two hours. doInBackground fetches the list JSON with a role value chosen
 * by login state, stores it as news.json, parses it with Gson, then downloads each missing image
 * and body file into the news directory. Names belonging to the current list are gathered in
 * keptFiles, and every other file in that directory is deleted afterwards. Only non-200 downloads
 * count as failures; the timestamp is written when there are none, and the Boolean result reaches
 * the listener through onPostExecute.
 */
package app.download

import android.os.AsyncTask
import android.util.Log
import app.ui.NetUtils
import com.github.kittinunf.result.getOrNull
import com.google.gson.Gson
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.NewsSkellist
import java.io.File
import java.util.concurrent.TimeUnit

class NewsSync(private val listener: NewsSyncListener) : AsyncTask<String, Any, Any>() {
    private val tag = NewsSync::class.java.simpleName

    private fun isInStorageDir(file: File): Boolean {
        // With no news directory, File("") resolves to the process working directory.
        val base = (newsStorageDir ?: File("")).canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun isNewsResyncDue(now: Long): Boolean {
        if (newsSyncStampFile.isFile) {
            val lastSynced = newsSyncStampFile.readText().toLong()
            val diff = now-lastSynced
            val hs = TimeUnit.MILLISECONDS.toHours(diff)
            Log.d(tag,"isResyncReasonable diff: $diff, $now, $lastSynced, $hs")
            // toHours truncates, so a gap of 1 h 59 min gives 1 and is not due, while 2 h is due.
            if ( hs <= 1) return false
        }
        return true
    }

    override fun doInBackground(vararg params: String): Any {
        try {
            Log.d(tag, "doInBackground")
            val now = System.currentTimeMillis()
            if (!isNewsResyncDue(now)) {
                Log.d(tag,"sync state is up to date")
                return true
            }
            newsStorageDir?.mkdirs()
            Log.d(tag, "fetchMetadata")
            val role = if (MainConfig.isLoggedIn) 7 else 6
            val (_, result) = NetUtils.getWithCookies("https://www.vendor.example/json/news/list?role=$role")
            val rs = result.getOrNull()
            // A missing list body ends the run with false before any cached file is touched.
            if (rs == null) {
                 return false
             } else {
                val newsFile = File(newsStorageDir, "news.json")
                newsFile.writeText(rs)
                Log.d(tag,"metadata resynced")
                Log.d(tag,"doInBackground: before converting to json: $rs")
                val skellist =
                    Gson().fromJson(rs, NewsSkellist::class.java)
                // files that stay in the news directory after this sync
                val keptFiles = mutableSetOf("news.json", "lastSyncedTimestamp")
                var failures: Int = 0
                skellist.skellist.forEach {
                    val key = it.keyvisual.dest.dlkey
                    keptFiles.add(key)
                    val imgFile = File(newsStorageDir, key)
                    // Only missing files inside the news directory are downloaded; existing ones
                    // are reused unchanged.
                    if (isInStorageDir(imgFile) && !imgFile.isFile) {
                        val (response,_) = NetUtils.getWithCookies("${it.keyvisual.dest.servingurl}=s400-c")
                        if (response.statusCode != 200) {
                            failures += 1
                            imgFile.delete()
                        } else {
                            imgFile.writeBytes(response.data)
                        }
                    }
                    // The body file is named by key_firebase without its "news_" prefix, e.g.
                    // "news_abc" becomes "abc".
                    val keyFirebase = it.key_firebase.removePrefix("news_")
                    keptFiles.add(keyFirebase)
                    val dataFile = File(newsStorageDir, keyFirebase)
                    if (isInStorageDir(dataFile) && !dataFile.isFile) {
                        val (response,_) = NetUtils.getWithCookies("https://www.vendor.example/de/de/news/view/$keyFirebase?style=app")
                        if (response.statusCode != 200) {
                            failures += 1
                            dataFile.delete()
                        } else {
                            val body = response.data
                            val bodyString = String(body)
                            // A full HTML page is taken as a restricted item: it is not saved and
                            // not counted as a failure, and dropping its name keeps cleanup from
                            // preserving any file for it.
                            if (!bodyString.contains("<!DOCTYPE html>")) {
                                dataFile.writeBytes(body)
                            } else {
                                Log.d(tag,"news item $keyFirebase is restricted!")
                                keptFiles.remove(keyFirebase)
                            }
                        }
                    }
                }
                // Runs even when some downloads failed, pruning files of entries no longer in the
                // list.
                newsStorageDir?.listFiles()?.forEach {
                    if (!keptFiles.contains(it.name)) {
                        Log.d(tag,"deleting old file " + it.name)
                        it.delete()
                    } else {
                        Log.d(tag,"keeping file " + it.name)
                    }
                }
                if (failures == 0) {
                    newsSyncStampFile.writeText(now.toString())
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(tag, e.toString())
        }
        return false
    }

    override fun onPostExecute(result: Any?) {
        result as Boolean
        super.onPostExecute(result)
        Log.d(tag, "onPostExecute: $result")
        listener.onNewsSyncComplete(result)
    }

    interface NewsSyncListener {
        fun onNewsSyncComplete(success: Boolean)
    }
    companion object {
        private val newsStorageDir: File? get() = MainConfig.newsStorageDirectory
        @JvmStatic
        val newsSyncStampFile get() = File(newsStorageDir, "lastSyncedTimestamp")
    }


}
