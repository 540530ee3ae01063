/*
 * Binds VR scene entries to RecyclerView rows, each showing a preview bitmap loaded from the app
 * assets and the entry's name. Tapping a row passes the entry's name and asset name to the
 * listener. A null listener makes taps do nothing.
 */
package app.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.raltelix.hsk.R
import de.raltelix.hsk.content.VrSceneEntry
import java.io.IOException

class VrEntryAdapter(private val mValues: List<VrSceneEntry>,
                     @JvmField val listener: VrEntryListListener?): RecyclerView.Adapter<VrEntryAdapter.VrEntryViewHolder>() {
    inner class VrEntryViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.item_title)
        val previewView: ImageView = view.findViewById(R.id.previewImage)
        /**
         * This is set on each bind, so the click handler reports the entry the recycled row shows
         * now.
         */
        @JvmField var entry: VrSceneEntry? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VrEntryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.vr_entry_list_item, parent, false)
        return VrEntryViewHolder(view)
    }

    /**
     * Decodes the preview image again on every bind, on the calling thread.
     */
    override fun onBindViewHolder(holder: VrEntryViewHolder, position: Int) {
        holder.entry = mValues[position]
        val context = holder.view.context
        val entry = mValues[position]
        try {
            // A missing preview asset is logged and leaves the preview empty.
            context.assets.open(entry.previewImageName).use {
                holder.previewView.setImageBitmap(BitmapFactory.decodeStream(it))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Clearing the image keeps a recycled row from still showing the preview of the entry
            // it showed before.
            holder.previewView.setImageDrawable(null)
        }
        holder.titleView.text = mValues[position].name
        holder.view.setOnClickListener {
            listener?.onEntrySelected(holder.entry!!.name, holder.entry!!.assetName)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }
}
