/*
 * Drives the VR screens the way taps would. openList clicks the main menu entry and builds the
 * activity it started, openScene clicks a row and returns the started intent, and each test builds
 * the next activity from such an intent. Panorama checks compare the bitmap shown in a
 * PanoFragment with the top half of the decoded asset. Tests that replace VrContent.mDecorBySerie
 * keep the original in decors, and restore puts it back after the test. Qualifiers set through
 * RuntimeEnvironment choose between the phone and tablet layouts.
 */
package de.raltelix.hsk

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.ui.PanoFragment
import de.raltelix.hsk.content.DecorEntry
import de.raltelix.hsk.content.VrContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Interactive VR: scene list, decor selection and panorama (NATIVE graphics decodes the webp assets). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VrTest {
    /**
     * Used for the assets and string resources the checks compare against.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null when a test leaves the decor map alone, and restore then changes nothing.
     */
    private var decors: Map<String, List<DecorEntry>>? = null

    @Before
    fun setUp() = TestSupport.reset()

    @After
    fun restore() {
        decors?.let { VrContent.mDecorBySerie = it }
    }

    private fun openList(): VrEntryListActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.menu_item_interaktiv).performClick()
        // nextStartedActivity takes the intent MainActivity recorded; the list activity is built
        // from it with its extras.
        return Robolectric.buildActivity(VrEntryListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The intent a tap on a scene row starts. */
    private fun openScene(row: Int = 0): Intent {
        val list = openList()
        // getChildAt counts laid-out children, so the row must be on screen.
        list.findViewById<RecyclerView>(R.id.recycler_view)!!.getChildAt(row).performClick()
        return shadowOf(list).nextStartedActivity
    }

    /**
     * The expandable list is the first child of the series container.
     */
    private fun decorList(a: Activity) = a.findViewById<ViewGroup>(R.id.decor_series_container)!!.getChildAt(0) as ExpandableListView

    /**
     * Group header views are not VrDecorGridView and are dropped, so index k is the grid of the
     * k-th expanded group.
     */
    private fun grids(a: Activity) = decorList(a).let { l -> (0 until l.childCount).mapNotNull { l.getChildAt(it) as? VrDecorGridView } }

    /**
     * The cast fails when no fragment has the tag, which makes a missing pane fail the test.
     */
    private fun pano(a: FragmentActivity, tag: String) = a.supportFragmentManager.findFragmentByTag(tag) as PanoFragment

    private fun image(f: PanoFragment) = f.panoView!!.getChildAt(0) as ImageView

    private fun text(f: PanoFragment, id: Int) = f.view!!.findViewById<TextView>(id)!!.text.toString()

    /** Waits until the panorama view shows the asset's top half (stereo over-under). */
    private fun awaitShown(f: PanoFragment, asset: String) {
        val expected = BitmapFactory.decodeStream(app.assets.open(asset))
        TestSupport.idleUntil {
            val shown = (image(f).drawable as? BitmapDrawable)?.bitmap
            // The top half starts at row 0, so a 2048-pixel-high asset must show as 1024 pixels
            // high with the same pixel at (1, 1).
            shown != null && shown.height == expected.height / 2 && shown.getPixel(1, 1) == expected.getPixel(1, 1)
        }
    }

    @Test
    fun menuListsScenesAndRowOpensDecorSelection() {
        val rows = openList().findViewById<RecyclerView>(R.id.recycler_view)!!
        // The preview drawable is checked inside the map for each row before its title is taken.
        assertEquals(listOf("Bad Klassik", "Bad Modern"), (0 until rows.childCount).map {
            assertNotNull(rows.getChildAt(it).findViewById<ImageView>(R.id.previewImage)!!.drawable)
            rows.getChildAt(it).findViewById<TextView>(R.id.item_title)!!.text.toString()
        })
        rows.getChildAt(1).performClick()
        val intent = shadowOf(rows.context as Activity).nextStartedActivity
        assertEquals(VrMainActivity::class.java.name, intent.component!!.className)
        assertEquals("Bad Modern", intent.getStringExtra("sceneEntryName"))
        assertEquals("bad_modern", intent.getStringExtra("sceneEntryKey"))
        // A -1 default makes a missing step extra fail instead of reading as 0.
        assertEquals(0, intent.getIntExtra("step", -1))
    }

    @Test
    fun phoneDecorTapOpensPanoramaWithToggle() {
        val main = Robolectric.buildActivity(VrMainActivity::class.java, openScene()).setup().get()
        val list = decorList(main)
        val adapter = list.expandableListAdapter
        assertEquals(listOf("Renodeco Strukturiert", "Renodeco Holz", "Renodeco Uni"), (0 until adapter.groupCount).map { adapter.getGroup(it) })
        // The first two series start expanded and the third starts collapsed.
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && !list.isGroupExpanded(2))
        val grid = grids(main)[0]
        val cell = grid.getChildAt(1)
        assertEquals("Schiefer", cell.findViewById<TextView>(R.id.grid_item_caption)!!.text.toString())
        assertNotNull(cell.findViewById<ImageView>(R.id.grid_item_image)!!.drawable)
        // The position must match the child index 1 so that the click selects the second decor.
        grid.performItemClick(cell, 1, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(VrPanoViewMobilesActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(VrPanoViewMobilesActivity::class.java, intent).setup()
        // A decor tap opens step 2. That step's file name is scene plus decor, as in
        // fileNamesPerStep.
        val f = pano(controller.get(), "vrFragment_2")
        assertEquals("Renodeco Strukturiert", text(f, R.id.decor_series_name))
        assertEquals("Schiefer", text(f, R.id.decor_name))
        awaitShown(f, "vr/bad_klassik_schiefer.webp")
        val toggle = f.view!!.findViewById<Button>(R.id.toggle_old_new)!!
        assertEquals(app.getString(R.string.show_old_bath), toggle.text)
        // The toggle switches to the step-0 "alt" image and back, and the label flips each time.
        toggle.performClick()
        assertEquals(app.getString(R.string.show_new_bath), toggle.text)
        awaitShown(f, "vr/bad_klassik_alt.webp")
        toggle.performClick()
        assertEquals(app.getString(R.string.show_old_bath), toggle.text)
        awaitShown(f, "vr/bad_klassik_schiefer.webp")
        // Taking the activity through pause, resume and destroy clears the image view's drawable.
        controller.pause().resume().destroy()
        assertNull(image(f).drawable)

        // The phone layout has no panorama pane to remove when the screen turns to portrait.
        main.onConfigurationChanged(Configuration(main.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertNotNull(main.findViewById<View>(R.id.decor_series_container))
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-land")
    fun tabletShowsPanoramaBesideListAndPortraitRemovesIt() {
        val controller = Robolectric.buildActivity(VrMainActivity::class.java, openScene()).setup()
        val main = controller.get()
        // On the tablet layout the pane sits beside the list under the plain "vrFragment" tag and
        // starts with the Beton decor.
        assertEquals("Beton", text(pano(main, "vrFragment"), R.id.decor_name))
        awaitShown(pano(main, "vrFragment"), "vr/bad_klassik_beton.webp")
        val grid = grids(main)[1]
        // The second grid belongs to the second series. On a tablet the tap updates the pane in
        // place and starts no activity.
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        TestSupport.idle()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Eiche hell", text(pano(main, "vrFragment"), R.id.decor_name))
        awaitShown(pano(main, "vrFragment"), "vr/bad_klassik_eiche_hell.webp")

        // "+port" changes only the orientation. configurationChange recreates the activity, which
        // drops the pane and keeps all three series.
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        TestSupport.idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("vrFragment"))
        assertEquals(3, decorList(controller.get()).expandableListAdapter.groupCount)
    }

    @Test
    fun stepZeroNextButtonOpensDecorSelectionAndBadImageToasts() {
        // A copy of the scene intent, aimed at the panorama activity, carries step 0, so the
        // fragment is tagged "vrFragment_0" and shows the "alt" image.
        val intent = Intent(openScene()).setClass(app, VrPanoViewMobilesActivity::class.java)
        val activity = Robolectric.buildActivity(VrPanoViewMobilesActivity::class.java, intent).setup().get()
        val f = pano(activity, "vrFragment_0")
        awaitShown(f, "vr/bad_klassik_alt.webp")
        f.view!!.findViewById<Button>(R.id.next_button)!!.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(VrMainActivity::class.java.name, next.component!!.className)
        assertEquals("Bad Klassik", next.getStringExtra("sceneEntryName"))
        assertEquals("bad_klassik", next.getStringExtra("sceneEntryKey"))
        // The next button moves on to step 1 of the same scene.
        assertEquals(1, next.getIntExtra("step", -1))

        // An asset that decodes to no bitmap reaches the view's load error.
        f.loadImage("vr/vrcontent.json")
        TestSupport.idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Error loading pano: The bitmap is null.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileNamesPerStep() {
        val f = PanoFragment()
        // Step 0 adds "_alt" and the decor when there is one; an empty decor drops that part. Step
        // 1 uses "_konst" whatever the decor, and step 2 uses the decor alone.
        assertEquals("vr/b1_alt_d2.webp", f.buildFileName("b1", "d2", 0))
        assertEquals("vr/b1_alt.webp", f.buildFileName("b1", "", 0))
        assertEquals("vr/b1_konst.webp", f.buildFileName("b1", null, 1))
        assertEquals("vr/b1_d2.webp", f.buildFileName("b1", "d2", 2))
    }

    @Test
    fun gridHeightFollowsColumnCount() {
        val scene = openScene()
        decors = VrContent.mDecorBySerie
        // The second series gets five entries, and the others stay as they were.
        VrContent.mDecorBySerie = decors!! + ("Renodeco Holz" to List(5) { DecorEntry("D$it", "beton") })
        // Phone: (width - 2 spacings) / (entry + spacing) columns; tablet: always 2.
        for ((qualifiers, rows) in listOf("w320dp-h470dp-port" to 3, "w560dp-h320dp-land" to 2, "w1280dp-h800dp-land" to 3)) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val heights = grids(Robolectric.buildActivity(VrMainActivity::class.java, scene).setup().get()).map { it.mHeight }
            assertTrue(heights[0] > 0)
            assertEquals(rows * heights[0], heights[1])
        }
    }

    @Test
    fun missingDecorSeriesFails() {
        val scene = openScene()
        decors = VrContent.mDecorBySerie
        // Without the first series, each layout fails with its own message.
        VrContent.mDecorBySerie = decors!! - "Renodeco Strukturiert"
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land")
        val tablet = assertThrows(IllegalStateException::class.java) { Robolectric.buildActivity(VrMainActivity::class.java, scene).setup() }
        assertEquals("Could not get decorEntry", tablet.message)
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-port")
        val phone = assertThrows(IllegalStateException::class.java) { Robolectric.buildActivity(VrMainActivity::class.java, scene).setup() }
        assertEquals("Could not get DecorEntryList", phone.message)
    }
}
