/*
 * Binds a list of catalog entries to RecyclerView rows, each with a title and an optional preview
 * image read from the catalog storage directory. The caller replaces entries and is responsible
 * for refreshing the adapter. Each row's click is handled by a HolderClickListener built from the
 * holder and this adapter.
 */
package app.ui

import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.CatalogSyncTask
import de.raltelix.hsk.R
import de.raltelix.hsk.content.CatalogEntry
import de.raltelix.hsk.content.MainConfig
import java.io.File

class CatalogAdapter(
    @JvmField val listener: CatalogEntryListener
) : RecyclerView.Adapter<CatalogAdapter.CatalogViewHolder>() {

    @JvmField val TAG: String = this.javaClass.simpleName

    /**
     * Starts empty. The item count and every bind read this list, so it must not change between a
     * notify call and the binds that follow.
     */
    @JvmField var entries : List<CatalogEntry> = listOf()

    override fun getItemCount(): Int = entries.size

    override fun onBindViewHolder(holder: CatalogAdapter.CatalogViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder: position = ${position}")
        holder.entry = entries[position]
        holder.titleView.text = entries[position].name
        // A recycled holder shows no image of its former entry.
        holder.imageView.setImageDrawable(null)
        with(entries[position]) {
            try {
                // Path is the storage directory plus the entry's download key. For example
                // "/s/cat" and key "k1.png" give "/s/cat/k1.png". A null key appears as the text
                // "null". A null directory throws at the !! and ends up in the catch below.
                var imagefile =
                    "${MainConfig.catalogStorageDirectory!!.absolutePath}/${appimage?.dest?.dlkey}"
                if (File(imagefile).exists()) {
                    val bitmap = BitmapFactory.decodeFile(imagefile)
                    // A file that exists but cannot be decoded is deleted and
                    // CatalogSyncTask.deleteSyncTimestamp is called, and the row stays without an
                    // image.
                    if (null == bitmap) {
                        File(imagefile).delete()
                        CatalogSyncTask.deleteSyncTimestamp()
                    } else {
                        holder.imageView.setImageBitmap(bitmap)
                    }
                }
            } catch (thr: Throwable) {
                thr.printStackTrace()
            }
        }
        holder.view.setOnClickListener(HolderClickListener(holder, this))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogAdapter.CatalogViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.vr_entry_list_item, parent, false)
        return CatalogViewHolder(view)
    }

    /**
     * Inner class, so each holder keeps a reference to its adapter; entry is reassigned on every
     * bind.
     */
    inner class CatalogViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val titleView: TextView = view.findViewById(R.id.item_title)
        val imageView: ImageView = view.findViewById(R.id.previewImage)
        @JvmField var entry: CatalogEntry? = null

        override fun toString(): String {
            return super.toString() + " '" + titleView.text + "'"
        }
    }
}
