/*
 * Each bind decodes the key visual from disk on the calling thread and keeps the bound entry in
 * the holder next to its views.
 */
package app.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.raltelix.hsk.NewsListFragment
import de.raltelix.hsk.R
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.NewsEntry
import java.io.File

/**
 * Lists the synced news: title and key visual from the news folder. A tap goes to listener.
 */
class NewsAdapter(@JvmField val listener: NewsListFragment.NewsListClickListener?) :
    RecyclerView.Adapter<NewsAdapter.NewsViewHolder>() {

    /**
     * NewsListUpdateRunnable replaces the whole list and then calls notifyDataSetChanged; changing
     * it without a notify leaves rows stale.
     */
    @JvmField
    var items: List<NewsEntry> = listOf()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder =
        NewsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vr_entry_list_item, parent, false))

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        holder.entry = items[position]
        // Only the de title is shown; with no de key the text is set to null, which a TextView
        // shows as empty.
        holder.titleView.text = holder.entry.name["de"]
        val image = File(MainConfig.newsStorageDirectory, holder.entry.keyvisual.dest.dlkey)
        // A missing file clears the image, so a recycled holder does not keep the previous row's
        // bitmap.
        holder.imageView.setImageBitmap(if (image.isFile) BitmapFactory.decodeFile(image.path) else null)
        holder.view.setOnClickListener(HolderClickListener(holder, this))
    }

    class NewsViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.item_title)
        val imageView: ImageView = view.findViewById(R.id.previewImage)
        /**
         * lateinit: every bind sets it before the click listener is attached.
         */
        lateinit var entry: NewsEntry
    }
}
