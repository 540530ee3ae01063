/*
 * Supplies the decor grid with one card per DecorEntry, showing its name and an image read from
 * the assets under `decor/` with the entry key and `.jpg`. Views are recycled through a ViewHolder
 * kept in the view's tag. The image is still opened and decoded again on every `getView` call.
 */
package app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import de.raltelix.hsk.R
import de.raltelix.hsk.content.DecorEntry
import java.io.IOException
import java.io.InputStream

/**
 *  Adapter for the DecorGridView (after selecting on series in the ExpandableList)
 */
class VrDecorGridAdapter(private val context: Context, private val entries: List<DecorEntry>) : BaseAdapter()
{
    override fun getCount(): Int
    {
        return entries.size
    }

    override fun getItem(position: Int): Any? {
        return entries[position]
    }

    override fun getItemId(position: Int): Long
    {
        // Every item reports id 0, so ids do not tell items apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val view: View
        val holder: ViewHolder

        if (convertView == null)
        {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.vr_decor_grid_item, parent, false)
            holder = ViewHolder()
            holder.captionView = view.findViewById(R.id.grid_item_caption)
            holder.imageView = view.findViewById(R.id.grid_item_image)
            view.tag = holder
        }
        else
        {
            view = convertView
            // A recycled view must come from this adapter, since its tag is cast to ViewHolder.
            holder = convertView.tag as ViewHolder
        }

        val decorEntry = entries[position]
        holder.captionView.text = decorEntry.name

        val am = context.assets

        var istr: InputStream? = null
        try
        {
            istr = am.open("decor/" + decorEntry.key + ".jpg")
        }
        catch (e: IOException)
        {
            // A missing asset is only printed. The stream stays null, `decodeStream` then returns
            // null, and the card shows no image.
            e.printStackTrace()
        }

        val bitmap = BitmapFactory.decodeStream(istr)
        // The stream is closed only after decoding has read it.
        istr?.close()
        holder.imageView.setImageBitmap(bitmap)

        return view
    }

    internal class ViewHolder
    {
        lateinit var captionView: TextView
        lateinit var imageView: ImageView
    }
}
