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

/**
 * List adapter for PDF bookmarks. Each row shows a bookmark's title and its page index.
 */
class CatalogTocAdapter(context: Context, resource: Int, items: List<PdfDocument.Bookmark>) :
    ArrayAdapter<PdfDocument.Bookmark>(context, resource, items) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var v = view
        if (v == null) {
            val vi: LayoutInflater = LayoutInflater.from(context)
            v = vi.inflate(R.layout.catalog_toc_item, null)
        }
        val item = getItem(position)
        // A null item leaves the row unchanged, so a recycled view keeps its previous text.
        if (item != null) {
            val tt = v!!.findViewById<View>(R.id.title) as TextView
            val br = v.findViewById<View>(R.id.pageNum) as TextView
            val tv = Typeface.createFromAsset(context.assets, "fonts/GraublauSans-Bold.otf")
            tt.typeface = tv
            br.typeface = tv
            tt.text = item.title
            // pageIdx is shown as stored, with no offset added.
            br.text = item.pageIdx.toInt().toString()
        }
        return v!!
    }
}
