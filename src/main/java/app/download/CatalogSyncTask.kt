/*
 * Mirrors the server's catalogue list into the catalogue directory, at most about once a day.
 * doInBackground checks the stored sync timestamp, fetches and saves the JSON list, downloads each
 * preview and catalogue file that is not yet present, then deletes every file the list no longer
 * names. The timestamp is written only when no download failed, so a partial sync is retried on
 * the next run. The companion's start() lets other code force a sync, and
 * CatalogContent.catalogSyncState keeps two forced runs from overlapping.
 */
package app.download

import android.os.AsyncTask
import android.util.Log
import app.ui.NetUtils
import com.github.kittinunf.result.getOrNull
import app.util.FileUtils
import com.google.gson.Gson
import de.raltelix.hsk.content.CatalogContent
import de.raltelix.hsk.content.CatalogSkellist
import de.raltelix.hsk.content.MainConfig
import java.io.File
import java.util.concurrent.TimeUnit

class CatalogSyncTask(private val listener: SyncListener): AsyncTask<String, Any, Boolean>()
{
    private val tag = CatalogSyncTask::class.java.simpleName
    interface SyncListener
    {
        fun onSyncFinished(success: Boolean)
    }

    // A download key must name a file inside the catalog directory.
    private fun isInCatalogDir(file: File): Boolean =
        file.canonicalPath.startsWith(File(catalogDir, "").canonicalPath + File.separator)

    private fun isResyncNeeded(timestamp: Long): Boolean
    {
        if(lastSyncedFile.isFile)
        {
            val lastSynced = FileUtils.readText(lastSyncedFile).toLong()
            val diff = timestamp - lastSynced
            val hours = TimeUnit.MILLISECONDS.toHours(diff)
            Log.d(tag, "isResyncReasonable diff: $diff, $timestamp, $lastSynced, $hours")
            // toHours truncates, so a gap of 24 h 59 min gives 24 and no resync, while 25 h gives
            // 25 and a resync. A timestamp file that does not hold a number throws here, and the
            // task returns false.
            return hours > 24
        }
        return true
    }

    override fun doInBackground(vararg params: String): Boolean
    {
        try
        {
            Log.d(tag, "doInBackground")
            val timestamp = System.currentTimeMillis()
            if(!isResyncNeeded(timestamp))
            {
                Log.d(tag, "sync state is up to date")
                return true
            }
            // prepare catalog dir
            catalogDir?.mkdirs()
            // get meta information
            Log.d(tag, "fetchMetadata")
            // Without the list nothing is downloaded or deleted, and the catalogue on disk stays
            // as it was.
            val metadata = NetUtils.getWithCookies( "https://www.vendor.example/json/prospekt/list").second.getOrNull() ?: return false
            val metadataFile = File(catalogDir, "catalogs.json")
            FileUtils.writeText(metadataFile, metadata)
            Log.d(tag, "metadata re-synced")
            // download files to disc
            var errorcount = 0
            Log.d(tag, "doInBackground: before converting to json: $metadata")
            val gson = Gson()
            val catalogSkellist = gson.fromJson(metadata, CatalogSkellist::class.java)
            // The two bookkeeping files are seeded here so that the cleanup pass below never
            // deletes them.
            val dkeys = mutableSetOf("catalogs.json", "lastSyncedTimestamp")
            catalogSkellist.skellist.forEach {
                val preview = it.appimage?.dest?.dlkey
                if(preview != null)
                {
                    dkeys.add(preview)
                    val presentPreview = File(catalogDir, preview)
                    // Only missing files are fetched; a key that resolves outside the directory is
                    // skipped but still recorded in dkeys.
                    if (isInCatalogDir(presentPreview) && !presentPreview.isFile)
                    {
                        val dRes = NetUtils.getWithCookies("https://www.vendor.example/file/download/$preview")
                        if (dRes.first.statusCode != 200)
                        {
                            // A failed download does not stop the loop; it only keeps the
                            // timestamp below from being written.
                            errorcount++
                            presentPreview.delete()
                        } else
                        {
                            FileUtils.appendBytes(presentPreview, dRes.first.data)
                        }
                    }
                }
                val dkey = it.file?.dest?.dlkey
                if(dkey != null)
                {
                    dkeys.add(dkey)
                    val presentFile = File(catalogDir, dkey)
                    if (isInCatalogDir(presentFile) && !presentFile.isFile)
                    {
                        Log.d(tag, "doInBackground: downloading ${it.name}")
                        val dRes = NetUtils.getWithCookies("https://www.vendor.example/file/download/$dkey")
                        Log.d(tag, "doInBackground: statusCode: ${it.name}:  ${dRes.first.statusCode}")
                        if (dRes.first.statusCode != 200)
                        {
                            errorcount++
                            presentFile.delete()
                        } else
                        {
                            FileUtils.appendBytes(presentFile, dRes.first.data)
                        }
                    }
                }
            }
            catalogDir?.listFiles()?.forEach {
                // Files are matched by name, so any file whose name no longer appears in the list
                // is removed; this is how dropped catalogues disappear.
                if(it.name !in dkeys) it.delete()
            }
            if(errorcount <=0)
            {
                catalogDir?.run {
                    FileUtils.writeText((File(catalogDir, "lastSyncedTimestamp")), timestamp.toString())
                }
            }
            // For example, two failed downloads give errorcount 2, no timestamp and a result of
            // false, so the next run skips the 24-hour wait.
            return errorcount <= 0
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
        listener.onSyncFinished(result)
    }
    companion object
    {
        private val catalogDir get() = MainConfig.catalogStorageDirectory
        // Both are getters, so they read MainConfig.catalogStorageDirectory on every access
        // instead of keeping one value.
        private val lastSyncedFile get() = File(catalogDir, "lastSyncedTimestamp")
        fun deleteSyncTimestamp()
        {
            if (lastSyncedFile.isFile)
            {
                lastSyncedFile.delete()
            }
        }

        /**
         * Starts a sync outside MainActivity, e.g. to fetch a catalogue file again; skipped while
         * another catalogue sync holds the claim.
         */
        @JvmStatic
        fun start()
        {
            // compareAndSet claims the flag in one step; a second caller sees true and returns
            // without starting anything.
            if (!CatalogContent.catalogSyncState.compareAndSet(false, true)) return
            // Removing the timestamp makes isResyncNeeded return true, so the new task does not
            // wait out the daily interval.
            deleteSyncTimestamp()
            CatalogSyncTask(object : SyncListener {
                // The claim is released whatever the result, so a failed sync does not block later
                // calls.
                override fun onSyncFinished(success: Boolean) = CatalogContent.catalogSyncState.set(false)
            }).execute()
        }
    }
}
