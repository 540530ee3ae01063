/*
 * Robolectric tests for the catalogue and price-list screens, run through the real activities.
 * Each test syncs through MainActivity, opens CatalogListActivity from the menu and checks the
 * rows, the PDF that CatalogActivity loads and its table of contents. PdfViewShadow replaces
 * PDFView's file loading, page jumping and TOC lookup, so the test can read the file and page and
 * supply the bookmarks itself. The helpers run in order: sync fills the catalogue storage
 * directory, open builds the list from the intent the menu click fired, and rows lays the
 * RecyclerView out so its children exist. Two tests edit files in that directory directly, to
 * check filtering, sorting and damaged files.
 */
package de.raltelix.hsk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.source.FileSource
import com.shockwave.pdfium.PdfDocument
import de.raltelix.hsk.content.CatalogContent
import de.raltelix.hsk.content.MainConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowViewGroup
import java.io.File
import java.time.Duration

/** PDFView without pdfium: records the file it gets and the page it jumps to; its TOC is [bookmarks]. */
@Implements(PDFView::class)
class PdfViewShadow : ShadowViewGroup() {
    /**
     * Robolectric injects the real PDFView here, so fromFile can still call the real fromSource.
     */
    @RealObject lateinit var view: PDFView
    var file: File? = null
    /**
     * -1 means jumpTo has not been called; file stays null until fromFile runs.
     */
    var page = -1
    var bookmarks = listOf<PdfDocument.Bookmark>()

    /**
     * A real Configurator is still built from a FileSource, so callers that chain configuration
     * calls keep working; the file is recorded afterwards.
     */
    @Implementation
    fun fromFile(file: File): PDFView.Configurator = view.fromSource(FileSource(file)).also { this.file = file }

    @Implementation
    fun jumpTo(page: Int, withAnimation: Boolean) { this.page = page }

    /**
     * Tests assign bookmarks before loadComplete, which is what makes the activity read the TOC.
     */
    @Implementation
    fun getTableOfContents() = bookmarks
}

/**
 * Robolectric only applies shadows to instrumented classes, so the pdfviewer package has to be
 * listed for PdfViewShadow to take effect.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfViewShadow::class], instrumentedPackages = ["com.github.barteksc.pdfviewer"])
class CatalogTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * The getter reads MainConfig on every access, and !! fails the test if the storage directory
     * was never set.
     */
    private val dir get() = MainConfig.catalogStorageDirectory!!

    /** Runs the sync through MainActivity (logged in if asked). */
    private fun sync(login: Boolean = false): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (login) TestSupport.login(main)
        // Connectivity is switched on only after setup.
        TestSupport.connectivity(true)
        // Waits until none of the three progress bars is visible. The timestamp file in
        // dkItemsStorageDirectory is only required when logged in.
        TestSupport.idleUntil(60000) {
            listOf(R.id.newsProgressBar, R.id.catalogProgressBar, R.id.aufmassProgressBar)
                .all { main.findViewById<View>(it).visibility != View.VISIBLE } &&
                (!login || File(MainConfig.dkItemsStorageDirectory, "lastSyncedTimestamp").isFile)
        }
        return main
    }

    /** Opens a list from MainActivity's menu. */
    private fun open(main: MainActivity, menuItem: Int): CatalogListActivity {
        main.findViewById<View>(menuItem).performClick()
        // nextStartedActivity is the intent that the menu click fired.
        return start(shadowOf(main).nextStartedActivity)
    }

    private fun start(intent: Intent) = Robolectric.buildActivity(CatalogListActivity::class.java, intent).setup().get()

    private fun rows(list: CatalogListActivity): List<View> {
        TestSupport.idle()
        val view = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Without measure and layout the RecyclerView creates no children. Only the rows that fit
        // in the 800×2000 bounds are returned.
        view.measure(0, 0)
        view.layout(0, 0, 800, 2000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }

    private fun titles(list: CatalogListActivity) = rows(list).map { it.findViewById<TextView>(R.id.item_title).text.toString() }

    /**
     * pdfium is not running, so title and pageIdx are set by reflection. pageIdx takes a Long,
     * which is why page is declared as Long.
     */
    private fun bookmark(title: String, page: Long) = PdfDocument.Bookmark().also { b ->
        listOf("title" to title, "pageIdx" to page).forEach { (name, value) ->
            b.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(b, value)
        }
    }

    @Test
    fun catalogueOpensPdfWithTableOfContents() {
        val list = open(sync(), R.id.menu_item_kataloge)
        assertEquals("Kataloge", list.supportActionBar!!.title)
        assertEquals(listOf("Katalog Duschen", "Katalog Badewannen"), titles(list))
        val rows = rows(list)
        // A non-null drawable means the synced preview image was decoded and bound.
        assertNotNull(rows[0].findViewById<ImageView>(R.id.previewImage).drawable)

        rows[1].performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals("Katalog Badewannen", intent.getStringExtra("catalogName"))
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java, intent).setup().get()
        assertEquals("Katalog Badewannen", catalog.supportActionBar!!.title)
        val pdf = Shadow.extract<PdfViewShadow>(catalog.findViewById(R.id.pdf_view))
        assertEquals(File(dir, "cat-b.pdf"), pdf.file)

        pdf.bookmarks = listOf(bookmark("Duschen", 0), bookmark("Zubehör", 4))
        // The bookmarks must be in place before this call; 6 is the page count passed to it.
        catalog.loadComplete(6)
        val toc = catalog.findViewById<ListView>(R.id.pdf_list_view)
        toc.measure(0, 0)
        toc.layout(0, 0, 240, 1000)
        // Child 1 is the second bookmark: its title shows "Zubehör" and its page index 4 shows as
        // "4".
        val row = toc.getChildAt(1)
        assertEquals("Zubehör", row.findViewById<TextView>(R.id.title).text)
        assertEquals("4", row.findViewById<TextView>(R.id.pageNum).text)
        val drawer = catalog.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened without animation, so it counts as open before the item click.
        drawer.openDrawer(GravityCompat.START, false)
        toc.performItemClick(row, 1, 1)
        // The drawer closes with an animation. Twenty 50 ms looper steps, each followed by
        // computeScroll, run it to the end before the page and drawer state are checked.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); drawer.computeScroll() }
        assertEquals(4, pdf.page)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun priceListAfterLogin() {
        val list = open(sync(login = true), R.id.menu_item_pricelist)
        assertEquals("Preisliste", list.supportActionBar!!.title)
        assertEquals(listOf("Preisliste 2021"), titles(list))
    }

    @Test
    fun entriesFilteredByTypeAndSorted() {
        // Types "0" match A and C and drop B. Sorting by sortpoints descending puts C (3) before A
        // (1).
        File(dir, "catalogs.json").writeText(
            """{"skellist":[{"name":"A","type":"0","sortpoints":1},{"name":"B","type":"1","sortpoints":5},
            {"name":"C","type":"0","sortpoints":3}]}"""
        )
        val intent = Intent(RuntimeEnvironment.getApplication(), CatalogListActivity::class.java).putExtra("contentType", "0")
        assertEquals(listOf("C", "A"), titles(start(intent)))
    }

    @Test
    fun damagedFilesOnTheList() {
        val main = sync()
        val stamp = File(dir, "lastSyncedTimestamp")
        assertTrue(stamp.isFile)
        // With invalid image data disallowed, decoding "broken" fails, so cat-b.png counts as
        // damaged.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        File(dir, "cat-b.png").writeText("broken")
        File(dir, "cat-a.pdf").writeText("")
        File(dir, "cat-b.pdf").delete()
        val list = open(main, R.id.menu_item_kataloge)
        val rows = rows(list)
        // Opening the list deleted the undecodable preview and the sync timestamp.
        assertFalse(File(dir, "cat-b.png").exists())
        assertFalse(stamp.exists())
        // A holder that showed a preview shows none for an entry without one.
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        val preview = rows[0].findViewById<ImageView>(R.id.previewImage)
        assertNotNull(preview.drawable)
        // Position 1 now has no preview. Binding row 0's holder to it must clear the old drawable;
        // binding back to 0 restores the row for the clicks below.
        recycler.adapter!!.bindViewHolder(recycler.getChildViewHolder(rows[0]), 1)
        assertNull(preview.drawable)
        recycler.adapter!!.bindViewHolder(recycler.getChildViewHolder(rows[0]), 0)

        rows[1].performClick()
        // Row 1's PDF is missing: no viewer starts and no sync starts.
        assertNull(shadowOf(list).nextStartedActivity)
        assertFalse(CatalogContent.catalogSyncState.get())

        rows[0].performClick()
        // Row 0's PDF is empty: no viewer starts, but a sync does. After it ends, all three
        // damaged files are present again.
        assertNull(shadowOf(list).nextStartedActivity)
        assertTrue(CatalogContent.catalogSyncState.get())
        TestSupport.idleUntil { !CatalogContent.catalogSyncState.get() }
        assertTrue(File(dir, "cat-a.pdf").length() > 0 && File(dir, "cat-b.pdf").isFile && File(dir, "cat-b.png").isFile)
    }
}
