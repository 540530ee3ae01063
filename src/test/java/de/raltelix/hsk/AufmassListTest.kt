/*
 * Robolectric tests of the Aufmass screens against the test database: section counts, the phone
 * and two-pane flows, the pending-upload icon, the per-section filter and search. Each test
 * reaches the screens the way a user does, logging in on MainActivity and building each next
 * activity from the intent the previous one started.
 */
package de.raltelix.hsk

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.ui.AufmassAddFragment
import app.ui.AufmassDocumentListFragment
import callbacks.ActivityCallback
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import de.raltelix.hsk.TestSupport.DEBITOR
import de.raltelix.hsk.TestSupport.UID
import de.raltelix.hsk.content.AufmassAuftragsdatenWorker
import de.raltelix.hsk.content.AufmassAuftragsdatenWorkerDest
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.AufmassSection
import de.raltelix.hsk.content.Auftragsdaten
import de.raltelix.hsk.content.MainConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import viewmodel.AufmassListViewModel
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class AufmassListTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * aufmassid is "A-" plus the key, and lastChangeDate is the given number as text. uid and
     * debitor default to the test user and debitor, so the order counts as theirs.
     */
    private fun item(key: String, status: String, first: String, last: String, city: String, changed: Long,
                     uid: String = UID, debitor: String = DEBITOR) = AufmassItem(key, Auftragsdaten(
        aufmassid = "A-$key", customer_firstname = first, customer_lastname = last, customer_city = city,
        debitor_id = debitor, lastChangeDate = "$changed", status = status,
        worker = AufmassAuftragsdatenWorker(AufmassAuftragsdatenWorkerDest(key = uid))))

    /**
     * Writes each item to both nodes the screens read: the full item under aufmasse, and a true
     * flag under worker/<uid>/<status>/<key>, which AufmassWorkerListener turns into section
     * entries.
     */
    private fun store(vararg items: AufmassItem) = items.forEach {
        val db = FirebaseDatabase.getInstance()
        db.getReference("aufmass/$DEBITOR/aufmasse/${it.itemKey}").setValue(it)
        db.getReference("aufmass/$DEBITOR/worker/$UID/${it.auftragsdaten!!.status}/${it.itemKey}").setValue(true)
    }

    /**
     * Two assigned orders changed at 1000 and 2000, and one sent order at 3000.
     */
    private fun sample() = store(item("k1", "assigned", "Anna", "Berg", "Bonn", 1000),
        item("k2", "assigned", "Carl", "Dorn", "Essen", 2000), item("k3", "sent", "Eva", "Fink", "Ulm", 3000))

    private fun openSelection(): ActivityController<AufmassSelectionActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.login(main)
        main.findViewById<View>(R.id.menu_item_aufmass).performClick()
        // setup runs create, start and resume; the idle after it lets the first database callbacks
        // arrive.
        val controller = Robolectric.buildActivity(AufmassSelectionActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        TestSupport.idle()
        return controller
    }

    /**
     * Only rows that are laid out, not every adapter item.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun sectionTexts(a: AufmassSelectionActivity) = rows(a.findViewById(R.id.aufmass_section_list_recycler)).map {
        "${it.findViewById<TextView>(R.id.id_filtered_list_name).text}=${it.findViewById<TextView>(R.id.id_filtered_list_count).text}"
    }

    /**
     * The cast fails while the container holds another fragment, such as the add form.
     */
    private fun listFragment(a: FragmentActivity) =
        a.supportFragmentManager.findFragmentById(R.id.aufmass_document_list_container) as AufmassDocumentListFragment

    private fun shownIds(f: AufmassDocumentListFragment) = f.mAdapter.items.map { it.auftragsdaten!!.aufmassid }

    @Test
    fun selectionShowsSectionsSyncTimeButtonsAndFollowsWorkerNode() {
        sample()
        val controller = openSelection()
        val activity = controller.get()
        // Alle counts all three keys, Zugewiesen the two assigned ones, Abgeschlossen none.
        assertEquals(listOf("Alle=3", "Zugewiesen=2", "Abgeschlossen=0"), sectionTexts(activity).take(3))
        // Section 4 holds the one sent key.
        assertEquals(listOf("k3"), activity.sectionAdapter!!.items[4].entries)

        // Calendar months count from zero, so 2 is the third month.
        val synced = GregorianCalendar(2024, 2, 5, 14, 30).timeInMillis
        MainConfig.lastSyncTimestamp.value = synced
        TestSupport.idle()
        // Formatted in the default time zone, the same one the calendar used.
        assertEquals("Letzte Synchronisation: 05.03.2024 14:30", activity.supportActionBar!!.subtitle)

        activity.findViewById<Button>(R.id.button_new_aufmass).performClick()
        // Without a list pane the form opens as its own activity.
        assertEquals(AufmassAddFormMobilesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.button_aufmass_howto).performClick()
        assertEquals(AufmassHowtoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Paused, the worker node is not followed; resumed, it is again.
        controller.pause()
        store(item("k4", "assigned", "Gus", "Holm", "Kiel", 4000))
        TestSupport.idle()
        // Still two: nothing was delivered while paused.
        assertEquals("Zugewiesen=2", sectionTexts(activity)[1])
        controller.resume()
        TestSupport.idle()
        // On resume the current node is read again, so both counts include k4.
        assertEquals(listOf("Alle=4", "Zugewiesen=3"), sectionTexts(activity).take(2))
        // Entries filed under "all" count once in the total.
        FirebaseDatabase.getInstance().getReference("aufmass/$DEBITOR/worker/$UID/all/k5").setValue(true)
        TestSupport.idle()
        // k5 exists only under all, so the total rises from 4 to 5 while no status section
        // changes.
        assertEquals("Alle=5", sectionTexts(activity)[0])

        // Row 1 is Zugewiesen; on a phone a tap starts the list activity with the section's index
        // and name.
        rows(activity.findViewById(R.id.aufmass_section_list_recycler))[1].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AufmassDocumentListMobilesActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("filteredListIndex", -1))
        assertEquals("Zugewiesen", intent.getStringExtra("filteredListName"))
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun tabletShowsListPaneAndScrollsToSavedAufmass() {
        // Ten orders changed later than the one saved below, ten earlier.
        val now = System.currentTimeMillis()
        // k1 to k10 change at now+99999 down to now+99990, and k11 to k20 at now-100011 down to
        // now-100020. Newest-first therefore gives k1 to k20 in order, with now itself falling
        // between k10 and k11.
        store(*(1..20).map { item("k$it", "assigned", "F", "L", "C", now + (if (it <= 10) 100000 else -100000) - it) }.toTypedArray())
        store(item("s1", "sent", "Eva", "Fink", "Ulm", 1000))
        val activity = openSelection().get()
        // The pane shows the twenty assigned orders at once, newest first, without the sent s1.
        assertEquals((1..20).map { "A-k$it" }, shownIds(listFragment(activity)))

        // Row 4 is the sent section; in two-pane mode the pane switches to it without starting an
        // activity.
        rows(activity.findViewById(R.id.aufmass_section_list_recycler))[4].performClick()
        TestSupport.idle()
        assertEquals(listOf("A-s1"), shownIds(listFragment(activity)))

        // A new Aufmass is saved in the pane; the selected list opens scrolled to it.
        rows(activity.findViewById(R.id.aufmass_section_list_recycler))[0].performClick()
        // Row 0 is selected first; the button then puts the add form into the list container.
        activity.findViewById<Button>(R.id.button_new_aufmass).performClick()
        TestSupport.idle()
        val form = activity.supportFragmentManager.findFragmentById(R.id.aufmass_document_list_container) as AufmassAddFragment
        form.requireView().findViewById<EditText>(R.id.aufmass_new_kommission).setText("Bad oben")
        // Saving after filling this one field creates the new order.
        form.requireView().findViewById<Button>(R.id.aufmass_addedit_save).performClick()
        TestSupport.idle()
        val list = listFragment(activity)
        val key = list.gotoAufmassKey
        // The new order, changed now, sorts after the ten later orders and before the ten earlier
        // ones: index 10.
        assertEquals(10, list.mAdapter.items.indexOfFirst { it.itemKey == key })
        // The list is scrolled so that this row is the first visible one.
        assertEquals(10, list.layoutManager.findFirstVisibleItemPosition())
    }

    /**
     * Opens the selection, runs before so it can change state first, taps section 1 and builds the
     * list activity from the started intent.
     */
    private fun openList(before: () -> Unit = {}): AufmassDocumentListMobilesActivity {
        val selection = openSelection().get()
        before()
        rows(selection.findViewById(R.id.aufmass_section_list_recycler))[1].performClick()
        val list = Robolectric.buildActivity(AufmassDocumentListMobilesActivity::class.java, shadowOf(selection).nextStartedActivity).setup().get()
        TestSupport.idle()
        return list
    }

    @Test
    fun documentListShowsOrdersPendingIconAndOpensDetails() {
        sample()
        val activity = openList {
            TestSupport.connectivity(false)
            // Offline, with the last sync at 1500, before the list opens.
            MainConfig.lastSyncTimestamp.value = 1500
        }
        val shown = rows(activity.findViewById(R.id.aufmass_filtered_list))
        // Only the two assigned orders, newest first.
        assertEquals(listOf("A-k2", "A-k1"), shown.map { it.findViewById<TextView>(R.id.am_aufmassid).text.toString() })
        // k2 changed at 2000, after the sync at 1500, and shows the pending icon. k1 changed at
        // 1000, before it, and hides the icon while keeping its space.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), shown.map { it.findViewById<View>(R.id.upload_pending_icon).visibility })

        // Row 1 is k1.
        shown[1].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AufmassAuftragsdatenActivity::class.java.name, intent.component!!.className)
        assertEquals("k1", intent.getStringExtra("itemKey"))
    }

    @Test
    fun filterListsKeepOwnOrdersWithDebitorIdByStatus() {
        // Signs in as the test UID, so the filter can tell own orders from another worker's.
        FirebaseAuth.getInstance().signInWithCustomToken(UID)
        TestSupport.idle()
        // other belongs to another worker and nodebitor has an empty debitor id, so neither shows
        // in any list below. c and d share change time 2000, so their ids order them.
        val section = AufmassSection(HashMap(listOf(item("a", "assigned", "A", "A", "A", 1000),
            item("b", "sent", "B", "B", "B", 3000), item("c", "assigned", "C", "C", "C", 2000),
            item("d", "assigned", "D", "D", "D", 2000), item("other", "assigned", "O", "O", "O", 5000, uid = "someone-else"),
            item("nodebitor", "assigned", "N", "N", "N", 5000, debitor = "")).associateBy { it.itemKey }))
        // apply gives one list per section, eight in all: list 0 holds every own order, list 1 the
        // assigned ones and list 4 the sent ones.
        @Suppress("UNCHECKED_CAST")
        val lists = ActivityCallback(AufmassListViewModel()).apply(section) as List<List<AufmassItem>>
        // Newest change first, then the higher Aufmass id.
        assertEquals(listOf(listOf("b", "d", "c", "a"), listOf("d", "c", "a"), listOf(), listOf(), listOf("b"), listOf(), listOf(), listOf()),
            lists.map { l -> l.map { it.itemKey } })
        // Numeric ids compare as numbers: 10 is higher than 9.
        val numbered = AufmassSection(HashMap(listOf("9", "10").associateWith { AufmassItem(it, item(it, "assigned", "N", "N", "N", 1000).auftragsdaten!!.copy(aufmassid = it)) }))
        // Both orders share change time 1000, so only their ids decide.
        @Suppress("UNCHECKED_CAST")
        val byId = ActivityCallback(AufmassListViewModel()).apply(numbered) as List<List<AufmassItem>>
        assertEquals(listOf("10", "9"), byId[0].map { it.itemKey })
    }

    @Test
    fun searchFiltersByNameCityAndAufmassId() {
        store(item("k1", "assigned", "Anna", "Berg", "Bonn", 1000), item("k2", "assigned", "Carl", "Dorn", "Essen", 2000),
            item("k3", "assigned", "Eva", "Anders", "Ulm", 3000))
        val activity = openList()
        val fragment = listFragment(activity)
        val search = activity.findViewById<SearchView>(R.id.aufmass_search)
        // Matching ignores case: AN finds k3 and k1 by name, a-k1 finds A-k1 by id, and an empty
        // query shows all three, newest first.
        val expected = mapOf("AN" to listOf("A-k3", "A-k1"), "dorn" to listOf("A-k2"), "ulm" to listOf("A-k3"),
            "a-k1" to listOf("A-k1"), "xyz" to listOf(), "" to listOf("A-k3", "A-k2", "A-k1"))
        for ((query, ids) in expected) {
            search.setQuery(query, false)
            // Waits until the shown ids match instead of idling a fixed amount.
            TestSupport.idleUntil { shownIds(fragment) == ids }
        }
        // New data resets the search.
        search.setQuery("ulm", false)
        TestSupport.idleUntil { shownIds(fragment) == listOf("A-k3") }
        // A new order arrives while the ulm query is still set.
        store(item("k4", "assigned", "Gus", "Holm", "Kiel", 4000))
        // All four show, newest first, although the query remains.
        TestSupport.idleUntil { shownIds(fragment) == listOf("A-k4", "A-k3", "A-k2", "A-k1") }
    }
}
