/*
 * Robolectric tests for the order detail screen, the new and copy form, and the order PDF screen.
 * Each test starts from a logged-in MainActivity whose first sync has finished. put writes one
 * order under a fixed key in the debitor's order list of the Firebase Realtime Database and pumps
 * the looper, so an open screen's listener has already reacted before the assertions run. Screens
 * are built with Robolectric from the intents the app itself starts, and their state is read back
 * through views, started intents, toasts and database reads. Button visibility is compared as a
 * space-joined string of labels in a fixed order.
 */
package de.raltelix.hsk

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui.PdfFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.raltelix.hsk.TestSupport.DEBITOR
import de.raltelix.hsk.TestSupport.UID
import de.raltelix.hsk.content.AufmassAuftragsdatenWorker
import de.raltelix.hsk.content.AufmassAuftragsdatenWorkerDest
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.Auftragsdaten
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.ViurFile
import de.raltelix.hsk.content.ViurFileDest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AufmassOrderTest {
    /**
     * Every put writes to this one key, so each later put replaces the same order and an open
     * screen sees it as a change to its own order. The partner URLs checked below carry the part
     * after "aufmass_" as their path segment.
     */
    private val key = "aufmass_inst-1_1700000000000"
    /**
     * Parent of all orders of the debitor. Reading it whole shows whether a save created an order
     * and which new key it got.
     */
    private val orders = "aufmass/$DEBITOR/aufmasse"
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Runs before the activity is built, so no state from an earlier test is present when
        // MainActivity starts.
        TestSupport.reset()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.login(main)
        // The logged-in sync fetches the howto PDF and the web app; let it finish first.
        TestSupport.idleUntil(60000) {
            // Both conditions must hold: the progress bar must no longer be visible and the sync
            // must have written its stamp file.
            main.findViewById<View>(R.id.aufmassProgressBar).visibility != View.VISIBLE &&
                File(MainConfig.dkItemsStorageDirectory, "lastSyncedTimestamp").isFile
        }
    }

    /**
     * Builds a fixed test order in which only status, PDF and worker vary. Title "f" is shown as
     * "Frau" and country "at" as "Österreich". The dlkey must name a file the backend data holds,
     * because the PDF test compares against it. The worker defaults to the logged-in UID, and any
     * other key makes an open screen finish.
     */
    private fun order(status: String, pdf: Boolean = false, worker: String = UID) = Auftragsdaten(
        aufmassid = "4711", customer_kommission = "Bad OG", customer_title = "f", customer_firstname = "Erika",
        customer_lastname = "Muster", customer_street = "Hauptstr. 1", customer_zipcode = "12345",
        customer_city = "Linz", customer_country = "at", comment = "Dusche", commentHSK = "Glas",
        debitor_id = DEBITOR, workdate = "05.01.2024 09:30", status = status,
        pdf_file = if (pdf) ViurFile(ViurFileDest(dlkey = "aufmass-1.pdf")) else null,
        worker = AufmassAuftragsdatenWorker(AufmassAuftragsdatenWorkerDest(key = worker))
    )

    /**
     * Writes the whole AufmassItem, so fields set by an earlier put are not kept. idle then lets
     * the write and any listeners run.
     */
    private fun put(ad: Auftragsdaten) {
        FirebaseDatabase.getInstance().getReference("$orders/$key").setValue(AufmassItem(auftragsdaten = ad))
        TestSupport.idle()
    }

    /**
     * One-shot read that pumps the looper until the listener has delivered a snapshot. onCancelled
     * leaves snapshot null, so a cancelled read never satisfies the wait.
     */
    private fun read(path: String): DataSnapshot {
        var snapshot: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { snapshot = s }
            override fun onCancelled(e: DatabaseError) {}
        })
        TestSupport.idleUntil { snapshot != null }
        return snapshot!!
    }

    /** The order screen as a list row tap opens it (ClickHandler: extra itemKey). */
    private fun openOrder(ad: Auftragsdaten): AufmassAuftragsdatenActivity {
        put(ad)
        val intent = Intent(main, AufmassAuftragsdatenActivity::class.java).putExtra("itemKey", key)
        // The idle after setup lets the screen's database listener bind the order before the
        // caller asserts anything.
        return Robolectric.buildActivity(AufmassAuftragsdatenActivity::class.java, intent).setup().get().also { TestSupport.idle() }
    }

    /**
     * The shadow hands out each started intent only once, so consecutive calls see consecutive
     * starts. The target is built from that same intent, which keeps its extras.
     */
    private fun <T : Activity> clickOpens(from: Activity, id: Int, cls: Class<T>): T {
        from.findViewById<View>(id).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * This list fixes the order in which shown reports labels. The strings are only labels for
     * comparison.
     */
    private val buttons = listOf(
        R.id.button_start_aufmassapp to "start", R.id.button_aufmass_howto to "howto", R.id.button_copy_aufmass to "copy",
        R.id.button_aufmass_edit to "edit", R.id.button_aufmass_send to "send", R.id.button_aufmass_delete to "delete",
        R.id.button_view_pdf to "pdf"
    )

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE buttons are both left out.
     */
    private fun shown(a: Activity) =
        buttons.filter { a.findViewById<View>(it.first).visibility == View.VISIBLE }.joinToString(" ") { it.second }

    @Test
    fun orderScreenBindsTheOrderAndOpensEachTarget() {
        // A rejected order that has a PDF shows all seven buttons, which makes it a good starting
        // point for checking every target.
        val screen = openOrder(order("rejected", pdf = true))
        assertEquals("4711", text(screen, R.id.am_aufmassid))
        assertEquals("Zurückgewiesen", text(screen, R.id.am_state))
        // The title code, first name and last name are joined into one line, and the zip code and
        // city into another.
        assertEquals("Frau Erika Muster", text(screen, R.id.am_complete_name))
        assertEquals("12345 Linz", text(screen, R.id.am_complete_city))
        assertEquals("Österreich", text(screen, R.id.am_country))
        assertEquals("Dusche", text(screen, R.id.am_comment))
        assertEquals("start howto copy edit send delete pdf", shown(screen))

        val partner = "https://www.partner.example/de/de/aufmass/view/inst-1_1700000000000?style="
        // Edit, send and delete all open the partner screen with the same URL and differ only in
        // the style parameter; edit maps to "assign".
        for ((id, style) in listOf(R.id.button_aufmass_edit to "assign", R.id.button_aufmass_send to "send", R.id.button_aufmass_delete to "delete")) {
            screen.findViewById<View>(id).performClick()
            val intent = shadowOf(screen).nextStartedActivity
            assertEquals(PartnerbereichActivity::class.java.name, intent.component!!.className)
            assertEquals(partner + style, intent.getStringExtra("customUrl"))
        }
        // The web app is opened with the same itemKey, so it loads this same order.
        screen.findViewById<View>(R.id.button_start_aufmassapp).performClick()
        val app = shadowOf(screen).nextStartedActivity
        assertEquals(AufmassAppActivity::class.java.name, app.component!!.className)
        assertEquals(key, app.getStringExtra("itemKey"))

        // The howto screen shows the synced PDF; without it the "no document" text.
        val howto = clickOpens(screen, R.id.button_aufmass_howto, AufmassHowtoActivity::class.java)
        assertEquals(View.GONE, howto.findViewById<View>(R.id.no_doc_text).visibility)
        // Each clickOpens builds a fresh howto activity, so the second one no longer finds the
        // deleted PDF and shows the notice instead.
        assertTrue(File(MainConfig.aufmassHowtoDirectory, "aufmass-app-anleitung.pdf").delete())
        val empty = clickOpens(screen, R.id.button_aufmass_howto, AufmassHowtoActivity::class.java)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.no_doc_text).visibility)
        assertEquals("Kein Dokument vorhanden", text(empty, R.id.no_doc_text))

        // A change to another worker closes the screen, so does a deletion. The foreign order is
        // not shown, not even when the connection changes.
        put(order("rejected", worker = "someone-else").copy(aufmassid = "9999"))
        // The foreign order gets aufmassid 9999. The id still reading 4711 after the connectivity
        // change shows that its data was never bound, even on a rebind.
        assertTrue(screen.isFinishing)
        TestSupport.connectivity(true)
        assertEquals("4711", text(screen, R.id.am_aufmassid))
        // A second screen is opened on the same key. Removing the order makes its listener see the
        // deletion and finish the screen.
        val again = openOrder(order("assigned"))
        FirebaseDatabase.getInstance().getReference("$orders/$key").removeValue()
        TestSupport.idle()
        assertTrue(again.isFinishing)
    }

    @Test
    fun buttonsFollowStatusConnectionWebAppAndPdf() {
        val screen = openOrder(order("assigned"))
        // An assigned order without a PDF offers no send and no pdf. "measurement completed" adds
        // send. Once sent, only howto, copy and the PDF remain, and accepted leaves just howto and
        // copy.
        assertEquals("start howto copy edit delete", shown(screen))
        put(order("measurement completed"))
        assertEquals("start howto copy edit send delete", shown(screen))
        put(order("sent", pdf = true))
        assertEquals("howto copy pdf", shown(screen))
        put(order("accepted"))
        assertEquals("howto copy", shown(screen))
        put(order("rejected", pdf = true))
        // Offline, only start, howto and copy remain, so edit, send, delete and pdf depend on the
        // connection while the stored web app still starts.
        MainConfig.isConnected.value = false
        TestSupport.connectivity(false)
        assertEquals("start howto copy", shown(screen))
        // Without index.html in the app storage, start stays hidden even when online, while the
        // connection brings back every other button.
        File(MainConfig.aufmassAppStorageDirectory, "index.html").delete()
        MainConfig.isConnected.value = true
        TestSupport.connectivity(true)
        assertEquals("howto copy edit send delete pdf", shown(screen))
        // Any status works here; the change of worker alone finishes the screen.
        put(order("other worker", worker = "someone-else"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun newFormTogglesOptionalsAndRefusesAnEmptyKommission() {
        // A form started without order data keeps the optional fields hidden. Their toggle reveals
        // them and then hides itself.
        val form = Robolectric.buildActivity(AufmassAddFormMobilesActivity::class.java, Intent(main, AufmassAddFormMobilesActivity::class.java)).setup().get()
        assertEquals(View.GONE, form.findViewById<View>(R.id.aufmass_new_optionals).visibility)
        form.findViewById<View>(R.id.aufmass_addedit_show_optionals).performClick()
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.aufmass_new_optionals).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.aufmass_addedit_show_optionals).visibility)

        // Only the last name is filled in. Saving must flag the missing Kommission, write neither
        // the order nor the worker's assigned index, and keep the form open.
        form.findViewById<EditText>(R.id.aufmass_new_lastname).setText("Muster")
        form.findViewById<View>(R.id.aufmass_addedit_save).performClick()
        TestSupport.idle()
        assertEquals("Kommission fehlt", form.findViewById<EditText>(R.id.aufmass_new_kommission).error)
        assertFalse(read(orders).exists())
        assertFalse(read("aufmass/$DEBITOR/worker/$UID/assigned").exists())
        assertFalse(form.isFinishing)
    }

    @Test
    fun formWithoutViewKeepsItsDataAcrossRecreation() {
        val intent = Intent(main, AufmassAddFormMobilesActivity::class.java).putExtra("auftragsdaten", order("assigned"))
        val controller = Robolectric.buildActivity(AufmassAddFormMobilesActivity::class.java, intent).setup()
        // Detached, as on a back stack, the form has no view when its state is saved.
        controller.get().supportFragmentManager.run { beginTransaction().detach(findFragmentByTag("aufmassAddFormFragment")!!).commitNow() }
        // State is saved while the fragment has no view. Recreating and reattaching it must still
        // bring back the first name and the date part of workdate.
        controller.recreate()
        controller.get().supportFragmentManager.run { beginTransaction().attach(findFragmentByTag("aufmassAddFormFragment")!!).commitNow() }
        // The work date display keeps no text of its own, so it shows what the data holds.
        assertEquals("05.01.2024", text(controller.get(), R.id.date_display))
        assertEquals("Erika", text(controller.get(), R.id.aufmass_new_firstname))
    }

    @Test
    fun copiedOrderIsFilledEditedSavedAndReadBack() {
        val source = order("rejected", pdf = true)
        // The copy button opens a form prefilled from the order. workdate is split into a date
        // display and a time display, and unlike the empty new form the optionals are already
        // open.
        val form = clickOpens(openOrder(source), R.id.button_copy_aufmass, AufmassAddFormMobilesActivity::class.java)
        assertEquals("Bad OG", text(form, R.id.aufmass_new_kommission))
        assertEquals("Hauptstr. 1", text(form, R.id.aufmass_new_street))
        assertEquals("05.01.2024", text(form, R.id.date_display))
        assertEquals("09:30", text(form, R.id.time_display))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.aufmass_new_optionals).visibility)

        form.findViewById<EditText>(R.id.aufmass_new_kommission).setText("Bad EG")
        form.findViewById<View>(R.id.date_display).performClick()
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePickerDialog months count from zero, so month 11 is shown as the twelfth month.
            // The time 21, 5 is shown with zero-padded minutes as "21:05".
            updateDate(2024, 11, 24)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        form.findViewById<View>(R.id.time_display).performClick()
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(21, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals("24.12.2024", text(form, R.id.date_display))
        assertEquals("21:05", text(form, R.id.time_display))

        form.findViewById<View>(R.id.aufmass_addedit_save).performClick()
        TestSupport.idle()
        // A successful save closes the form. The new order is the only key other than the
        // source's, and it is built as "aufmass_", the instance id, "_" and a suffix.
        assertTrue(form.isFinishing)
        val newKey = read(orders).children.map { it.key!! }.single { it != key }
        assertTrue(newKey.startsWith("aufmass_" + MainConfig.getOrSetInstanceId() + "_"))
        val saved = read("$orders/$newKey/auftragsdaten").getValue(Auftragsdaten::class.java)!!
        // A copy keeps the customer data but clears aufmassid, takes the edited Kommission, and
        // joins date and time into workdate with a space. It resets status to "assigned", sets
        // lang "de", drops the PDF and adds the debitor to the worker. lastChangeDate is generated
        // at save time, so it is taken from the saved order itself.
        val expected = source.copy(
            aufmassid = "", customer_kommission = "Bad EG", workdate = "24.12.2024 21:05", status = "assigned", lang = "de",
            pdf_file = null, lastChangeDate = saved.lastChangeDate,
            worker = AufmassAuftragsdatenWorker(AufmassAuftragsdatenWorkerDest(debitornr = DEBITOR, key = UID))
        )
        assertEquals(expected, saved)
        // The save also indexes the new order under the worker's assigned list, with a numeric
        // value.
        assertTrue(read("aufmass/$DEBITOR/worker/$UID/assigned/$newKey").value is Number)
    }

    @Test
    fun orderPdfIsDownloadedShownAndSaved() {
        // The title is "Aufmaß " plus the aufmassid. The fragment downloads the PDF in the
        // background, so the test waits for pdfBytes and then compares them with the backend file
        // named by the order's dlkey.
        val pdfScreen = clickOpens(openOrder(order("sent", pdf = true)), R.id.button_view_pdf, AufmassPdfViewActivity::class.java)
        assertEquals("Aufmaß 4711", pdfScreen.supportActionBar!!.title)
        val fragment = pdfScreen.supportFragmentManager.findFragmentByTag("pdfViewFragment") as PdfFragment
        TestSupport.idleUntil { fragment.pdfBytes != null }
        val expected = File(TestSupport.backendData(), "files/aufmass-1.pdf").readBytes()
        assertArrayEquals(expected, fragment.pdfBytes)
        assertEquals(View.GONE, pdfScreen.findViewById<View>(R.id.no_doc_text).visibility)

        // Saving asks for a document named "aufmass_" plus the aufmassid plus ".pdf". Once a
        // registered output stream is returned as the result, exactly the downloaded bytes are
        // written to it.
        shadowOf(pdfScreen).clickMenuItem(R.id.button_save)
        val ask = shadowOf(pdfScreen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.action)
        assertEquals("application/pdf", ask.type)
        assertEquals("aufmass_4711.pdf", ask.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://documents/aufmass_4711.pdf")
        val written = ByteArrayOutputStream()
        shadowOf(pdfScreen.contentResolver).registerOutputStream(target, written)
        shadowOf(pdfScreen).receiveResult(ask, Activity.RESULT_OK, Intent().setData(target))
        assertArrayEquals(expected, written.toByteArray())
    }

    @Test
    fun failedPdfDownloadKeepsTheNoticeAndSavingShowsTheFailure() {
        // No backend file matches this dlkey. After the pending tasks finish, pdfBytes stays null
        // and the no-document notice stays visible.
        val missing = order("sent", pdf = true).copy(pdf_file = ViurFile(ViurFileDest(dlkey = "missing.pdf")))
        val pdfScreen = clickOpens(openOrder(missing), R.id.button_view_pdf, AufmassPdfViewActivity::class.java)
        TestSupport.awaitTasks()
        val fragment = pdfScreen.supportFragmentManager.findFragmentByTag("pdfViewFragment") as PdfFragment
        assertNull(fragment.pdfBytes)
        assertEquals(View.VISIBLE, pdfScreen.findViewById<View>(R.id.no_doc_text).visibility)

        // The output stream is available, yet with no downloaded bytes the save reports failure in
        // a toast.
        shadowOf(pdfScreen).clickMenuItem(R.id.button_save)
        val ask = shadowOf(pdfScreen).nextStartedActivityForResult.intent
        val target = Uri.parse("content://documents/aufmass_4711.pdf")
        shadowOf(pdfScreen.contentResolver).registerOutputStream(target, ByteArrayOutputStream())
        shadowOf(pdfScreen).receiveResult(ask, Activity.RESULT_OK, Intent().setData(target))
        assertEquals("Speichern fehlgeschlagen", ShadowToast.getTextOfLatestToast())
    }
}
