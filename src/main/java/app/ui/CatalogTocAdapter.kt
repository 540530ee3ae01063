/*
 * Shows PDF bookmarks as list rows, each with the bookmark title and its page index in a bold font
 * loaded from the app assets. Rows come back through the view the list passes in, and are only
 * inflated when there is none.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.shockwave.pdfium.PdfDocument
import de.raltelix.hsk.R

class CatalogTocAdapter(context: Context, resource: Int, items: List<PdfDocument.Bookmark>) :
    ArrayAdapter<PdfDocument.Bookmark>(context, resource, items) {

    /**
     * Reuses the passed row when there is one, or else inflates a new row. A null item returns the
     * row with whatever text it already held.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var v = view
        if (v == null) {
            val inflater: LayoutInflater = LayoutInflater.from(context)
            v = inflater.inflate(R.layout.catalog_toc_item, null)
        }
        val item = getItem(position)
        if (item != null) {
            val titleView = v!!.findViewById<TextView>(R.id.title)
            val pageNumView = v.findViewById<TextView>(R.id.pageNum)
            val typeface = Typeface.createFromAsset(context.assets, "fonts/GraublauSans-Bold.otf")
            titleView.typeface = typeface
            pageNumView.typeface = typeface
            titleView.text = item.title
            // The stored page index is shown as it is, so index 0 appears as "0".
            pageNumView.text = item.pageIdx.toInt().toString()
        }
        return v!!
    }
}
