/*
 * Refreshes the locally cached article and product lists and their images on a background thread,
 * at most about once a day. doInBackground checks a timestamp file, then for each (storageKey,
 * path) pair in two NetUtils path maps it fetches JSON, saves it as storageKey.json, parses it
 * with Gson and downloads each referenced image not already on disk. Every image key seen goes
 * into keptFiles, and once all lists are processed, image files not in that set are deleted. Any
 * failed fetch, download or exception raises failures; only a run with zero failures writes the
 * new timestamp, and the Boolean outcome reaches the listener on the main thread.
 */
package app.download

import android.os.AsyncTask
import android.util.Log
import app.ui.NetUtils
import com.github.kittinunf.result.getOrNull
import com.google.gson.Gson
import de.raltelix.hsk.content.DkArticleSkelList
import de.raltelix.hsk.content.DkProductSkelList
import de.raltelix.hsk.content.MainConfig
import java.io.File
import java.util.concurrent.TimeUnit

class DkItemSync(private val listener: DkSyncListener) : AsyncTask<String, Any, Any>() {

    private val tag = DkItemSync::class.java.simpleName
    // image files referenced by this sync run; all others are removed afterwards
    private val keptFiles = mutableSetOf<String>()
    /**
     * Raised by metadata fetches, image downloads and caught exceptions; decides in doInBackground
     * whether the timestamp is written.
     */
    private var failures = 0

    private fun downloadImage(parent: File, key: String, url: String) {
        val file = File(parent, key)
        // Keys that resolve outside parent (such as ones containing "..") are skipped, and
        // existing files are reused, so an image is fetched only while its file is missing.
        if (isInside(parent, file) && !file.isFile) {
            if (MainConfig.isConnected.value == true) {
                val (response, _) = NetUtils.getWithCookies("$url=s400-c")
                // A non-200 response or being offline counts as a failure, which later keeps the
                // timestamp from being written.
                if (response.statusCode != 200) {
                    failures++
                    file.delete()
                } else {
                    file.writeBytes(response.data)
                }
            } else {
                failures++
            }
        }
        // The key is recorded even when the download was skipped or failed, so cleanup keeps any
        // existing file under that name.
        keptFiles += key
    }

    private fun isInside(parent: File, file: File): Boolean {
        val base = parent.canonicalPath
        // The trailing separator stops a sibling such as ".../images2/x" from matching a base of
        // ".../images".
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun fetchMetadata(url:String):String? {
        val (response, result) = NetUtils.getWithCookies(url)
        Log.d(tag, "fetchMetadata: statusCode: $url:  " +  response.statusCode)
        // Needs both status 200 and a body; otherwise the failure is counted and callers skip the
        // list.
        return if (response.statusCode == 200 && result.getOrNull() != null) {
            result.getOrNull()
        } else {
            failures++
            null
        }
    }

    /**
     * toHours truncates, so a gap of 24 h 40 min gives 24 and is not yet due, while 25 h is due;
     * an unreadable stamp throws and the run returns false.
     */
    private fun isResyncDue(now: Long):Boolean {
        if (syncStampFile.isFile) {
            val lastSynced = syncStampFile.readText().toLong()
            val diff = now-lastSynced
            val hs = TimeUnit.MILLISECONDS.toHours(diff)
            Log.d(tag,"isResyncReasonable diff: $diff, $now, $lastSynced, $hs")
            if ( hs <= 24) return false
        }
        return true
    }

    private fun writeSyncStamp(now: Long) {
        syncStampFile.writeText(now.toString())
    }

    /**
     * The raw JSON is saved before parsing, so a parse error is caught and counted while the file
     * still holds the new text.
     */
    private fun syncArticles(storageKey: String, path: String) {
        try {
            fetchMetadata("https://www.vendor.example$path")?.also {
                val itemsFile = File(itemsStorageDir, "$storageKey.json")
                itemsFile.writeText(it)
                val skelList =
                    Gson().fromJson(it, DkArticleSkelList::class.java)
                imageStorageDir?.mkdirs()
                skelList.skellist.forEach { skeleton ->
                    val image = skeleton.image
                    if (image != null && image.dest.keyFirebase.isNotEmpty()) {
                        downloadImage(imageStorageDir!!, image.dest.keyFirebase, image.dest.servingurl)
                    }
                }
            }
        } catch (e: Exception) {
           Log.e(tag,e.toString())
           failures++
        }
    }

    /**
     * Same steps as syncArticles, parsed as DkProductSkelList instead.
     */
    private fun syncProducts(storageKey: String, path: String) {
        try {
            fetchMetadata("https://www.vendor.example$path")?.also {
                val itemsFile = File(itemsStorageDir, "$storageKey.json")
                itemsFile.writeText(it)
                val skelList =
                    Gson().fromJson(it, DkProductSkelList::class.java)
                imageStorageDir?.mkdirs()
                skelList.skellist.forEach { skeleton ->
                    val image = skeleton.image
                    if (image != null && image.dest.keyFirebase.isNotEmpty()) {
                        downloadImage(imageStorageDir!!, image.dest.keyFirebase, image.dest.servingurl)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag,e.toString())
            failures++
        }
    }

    override fun doInBackground(vararg params: String): Any {
        try {
            imageStorageDir?.mkdirs()
            itemsStorageDir?.mkdirs()
            val now = System.currentTimeMillis()
            if (!isResyncDue(now)) {
                Log.d(tag,"dkItems sync state of is up to date")
                // Returns success without any network access while the last sync is recent.
                return true
            }
            for ((storageKey, path) in NetUtils.artikelSetupPaths) {
                syncArticles(storageKey, path)
            }
            for ((storageKey, path) in NetUtils.dkPaths) {
                syncProducts(storageKey, path)
            }
            try {
                // Cleanup is skipped when no image key was recorded, for example when every
                // metadata fetch failed, so cached images survive such a run.
                if (keptFiles.isNotEmpty()) {
                    imageStorageDir?.listFiles()?.forEach {
                        if (!keptFiles.contains(it.name)) {
                            it.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(tag,e.toString())
            }
            keptFiles.clear()
            // Without a stamp the next run tries the whole sync again.
            if (failures == 0) {
                writeSyncStamp(now)
                return true
            }
        } catch (e: Exception) {
            Log.e(tag,e.toString())
        }
        return false
    }

    override fun onPostExecute(result: Any?) {
        // doInBackground returns only Boolean values, so this cast holds.
        result as Boolean
        super.onPostExecute(result)
        listener.onSyncComplete(result)
    }


    companion object {
        private val itemsStorageDir: File? get() = MainConfig.dkItemsStorageDirectory
        /**
         * Recomputed on each access from the current items directory.
         */
        private val syncStampFile get() = File(itemsStorageDir,"lastSyncedTimestamp")
        private val imageStorageDir: File? get() = MainConfig.dkImageStorageDirectory

        @JvmStatic
        fun deleteSyncStamp() {
            if (syncStampFile.isFile) syncStampFile.delete()
        }
    }

    interface DkSyncListener {
        fun onSyncComplete(success: Boolean)
    }
}
