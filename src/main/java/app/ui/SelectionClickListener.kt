/*
 * Handles item clicks for two unrelated lists, chosen by which constructor built the listener. In
 * the catalog case it closes the drawer and jumps the PDF view to the clicked bookmark's page. In
 * the decor case it opens the clicked decor entry of a series for the adapter's scene. `target`
 * and `extra` keep the constructor values untyped and are cast back by `kind` in `onItemClick`.
 * The decor case shows the VR view in place when the activity has a VR container, and otherwise
 * starts a separate activity with the selection as intent extras.
 */
package app.ui

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout
import com.github.barteksc.pdfviewer.PDFView
import com.shockwave.pdfium.PdfDocument
import de.raltelix.hsk.CatalogActivity
import de.raltelix.hsk.VrMainActivity
import de.raltelix.hsk.VrPanoViewMobilesActivity
import de.raltelix.hsk.content.VrContent

class SelectionClickListener : AdapterView.OnItemClickListener
{
    // 0 marks the catalog outline case and 1 the decor case; any other value would also take the
    // decor branch.
    private val kind: Int
    private val target: Any
    private val extra: Any

    constructor(context: CatalogActivity, pdfListView: ListView)
    {
        kind = 0
        target = context
        extra = pdfListView
    }

    constructor(adapter: VrDecorExpandableAdapter, seriesName: String)
    {
        kind = 1
        target = adapter
        extra = seriesName
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
    {
        when (kind)
        {
            0 -> {
                val activity = target as CatalogActivity
                val outlineList = extra as ListView
                val drawerLayout = activity.findViewById<View>(de.raltelix.hsk.R.id.drawer_layout) as DrawerLayout
                drawerLayout.closeDrawers()
                // The clicked list must hold PdfDocument.Bookmark items, because the item is cast
                // without a check.
                val bookmark = parent?.getItemAtPosition(position) as PdfDocument.Bookmark
                val pdfView = activity.findViewById<PDFView>(de.raltelix.hsk.R.id.pdf_view)
                // The bookmark's page index is narrowed to Int, and `false` makes the jump happen
                // without animation.
                pdfView.jumpTo(bookmark.pageIdx.toInt(), false)
                outlineList.invalidate()
            }
            else -> {
                val vrAdapter = target as VrDecorExpandableAdapter
                val decorSeriesName = extra as String

                // Entries are looked up by series name, and a missing series throws. `position`
                // indexes this list, which matches the order the grid adapter shows, because both
                // come from `getDecorEntries` with the same name.
                val decorEntries = VrContent.getDecorEntries(vrAdapter.context)[decorSeriesName] ?: throw IllegalStateException("Could not get DecorEntry")
                val decorEntry = decorEntries[position]

                val activity = vrAdapter.context as VrMainActivity
                val sceneEntryName = vrAdapter.sceneEntryName
                val sceneEntryKey = vrAdapter.sceneEntryKey
                val decorEntryName = decorEntry.name
                val decorEntryKey = decorEntry.key
                Log.d(activity.logTag, "onDecorSelected: $sceneEntryName, $sceneEntryKey, $decorSeriesName, $decorEntryName, $decorEntryKey")
                // The container flag picks between showing the VR view in this activity and
                // starting VrPanoViewMobilesActivity with the same five values.
                if (activity.hasVrViewContainer)
                {
                    activity.startVrViewFragment(sceneEntryName, sceneEntryKey, decorSeriesName, decorEntryName, decorEntryKey)
                }
                else
                {
                    val intent = Intent(activity, VrPanoViewMobilesActivity::class.java)
                    intent.putExtra("sceneEntryName", sceneEntryName)
                    intent.putExtra("sceneEntryKey", sceneEntryKey)
                    intent.putExtra("decorSeriesName", decorSeriesName)
                    intent.putExtra("decorEntryName", decorEntryName)
                    intent.putExtra("decorEntryKey", decorEntryKey)
                    intent.putExtra("panoType", 2)
                    intent.putExtra("step", 2)
                    activity.startActivity(intent)
                }
            }
        }
    }
}
