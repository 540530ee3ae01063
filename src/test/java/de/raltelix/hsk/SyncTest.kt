/*
 * Runs the app's sync chain against the local backend and judges the results by the files left in
 * the MainConfig storage directories. The first two tests and the last one start the sync through
 * MainActivity and the connectivity broadcast. The others call NewsSync, CatalogSyncTask and
 * DkItemSync directly through helpers that wait until the listener reports. Each directory's
 * lastSyncedTimestamp file decides whether a later run fetches again, so several tests write that
 * file by hand. Because every test starts from TestSupport.reset, directories, login state and the
 * connected flag start fresh.
 */
package de.raltelix.hsk

import android.view.View
import app.download.CatalogSyncTask
import app.download.DkItemSync
import app.download.NewsSync
import com.google.firebase.auth.FirebaseAuth
import de.raltelix.hsk.content.MainConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * One hour in milliseconds. It is a Long so the stamp arithmetic stays in the same type as
     * System.currentTimeMillis.
     */
    private val hour = 3600 * 1000L

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * setup takes the activity through its lifecycle to visible, so it reacts to a later
     * connectivity broadcast like a running app.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * True only when no listed view is VISIBLE. An empty id list also gives true.
     */
    private fun hidden(activity: MainActivity, vararg ids: Int) = ids.all { activity.findViewById<View>(it).visibility != View.VISIBLE }

    /**
     * The anonymous listener writes the captured local, and idleUntil runs the main looper, where
     * the callback arrives, until it is set. Null never comes back, because idleUntil fails the
     * test on timeout first.
     */
    private fun news(): Boolean? {
        var result: Boolean? = null
        NewsSync(object : NewsSync.NewsSyncListener { override fun onNewsSyncComplete(success: Boolean) { result = success } }).execute()
        TestSupport.idleUntil { result != null }
        return result
    }

    /**
     * Same pattern as news, for one catalog sync.
     */
    private fun catalogs(): Boolean? {
        var result: Boolean? = null
        CatalogSyncTask(object : CatalogSyncTask.SyncListener { override fun onSyncFinished(success: Boolean) { result = success } }).execute()
        TestSupport.idleUntil { result != null }
        return result
    }

    /**
     * Same pattern as news, for one DK item sync.
     */
    private fun dk(): Boolean? {
        var result: Boolean? = null
        DkItemSync(object : DkItemSync.DkSyncListener { override fun onSyncComplete(syncSuccess: Boolean) { result = syncSuccess } }).execute()
        TestSupport.idleUntil { result != null }
        return result
    }

    @Test
    fun loggedOutSyncFetchesNewsThenCataloguesAndPrunesStaleFiles() {
        val activity = start()
        // These files are not named in the server's lists, and the sync must delete them.
        File(MainConfig.newsStorageDirectory, "stale").writeText("x")
        File(MainConfig.catalogStorageDirectory, "stale").writeText("x")
        TestSupport.connectivity(true)
        // The test waits for the catalog stamp file as well as the hidden bars.
        TestSupport.idleUntil { File(MainConfig.catalogStorageDirectory, "lastSyncedTimestamp").isFile && hidden(activity, R.id.newsProgressBar, R.id.catalogProgressBar) }

        val news = MainConfig.newsStorageDirectory!!.list()!!.toSet()
        // n3 is missing here because a logged-out sync does not save the restricted news page; the
        // stale file is gone.
        assertEquals(setOf("news.json", "lastSyncedTimestamp", "n1", "n2", "kv-news-1.png", "kv-news-2.png"), news)
        val catalogs = MainConfig.catalogStorageDirectory!!.list()!!.toSet()
        assertEquals(setOf("catalogs.json", "lastSyncedTimestamp", "cat-a.pdf", "cat-a.png", "cat-b.pdf", "cat-b.png", "price-a.pdf", "price-a.png"), catalogs)
        // The howto PDF is fetched only in the logged-in chain, as the next test shows.
        assertFalse(File(MainConfig.aufmassHowtoDirectory, "aufmass-app-anleitung.pdf").exists())
    }

    @Test
    fun loggedInSyncRunsTheWholeChain() {
        val activity = start()
        // Login sets MainConfig.isConnected itself, so this test sends no connectivity broadcast.
        TestSupport.login(activity)
        TestSupport.idleUntil(60000) {
            hidden(activity, R.id.newsProgressBar, R.id.catalogProgressBar, R.id.pricelistProgressBar, R.id.aufmassProgressBar) &&
                File(MainConfig.dkItemsStorageDirectory, "lastSyncedTimestamp").isFile
        }

        // The menu entry becomes visible only for a logged-in user.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.menu_item_aufmass).visibility)
        assertTrue(File(MainConfig.newsStorageDirectory, "n3").isFile)
        assertTrue(File(MainConfig.aufmassHowtoDirectory, "aufmass-app-anleitung.pdf").isFile)
        assertTrue(File(MainConfig.aufmassAppStorageDirectory, "index.html").isFile)
        // The archive must not stay in the data directory once its unpacked index.html is in
        // place.
        assertFalse(File(MainConfig.dataDirectory, "aufmassapp.zip").exists())
        for (list in listOf("dk_artikel_setup_niche", "dk_artikel_setup_freeform", "dk_optik", "dk_glass", "dk_scharnier", "dk_griff")) {
            // The list name is the assertion message, so a failure names the missing list.
            assertTrue(list, File(MainConfig.dkItemsStorageDirectory, "$list.json").isFile)
        }
        assertTrue(File(MainConfig.dkImageStorageDirectory, "img_art_1").isFile)
        assertEquals(TestSupport.UID, FirebaseAuth.getInstance().currentUser!!.uid)
    }

    @Test
    fun resyncWindowsAndRestrictedNews() {
        val newsStamp = File(MainConfig.newsStorageDirectory, "lastSyncedTimestamp")
        val catalogStamp = File(MainConfig.catalogStorageDirectory, "lastSyncedTimestamp")
        val dkStamp = File(MainConfig.dkItemsStorageDirectory, "lastSyncedTimestamp")
        val now = System.currentTimeMillis()

        // Logged in without a session: the restricted news page comes as HTML and is not saved.
        MainConfig.isLoggedIn = true
        assertEquals(true, news())
        assertTrue(File(MainConfig.newsStorageDirectory, "n1").isFile)
        assertFalse(File(MainConfig.newsStorageDirectory, "n3").exists())

        // The news window is two hours. A stamp of now minus 7,140,000 ms is still inside it, so
        // the run skips and news.json stays deleted. At exactly now minus 7,200,000 ms the next
        // run fetches the file again.
        newsStamp.writeText((now - 2 * hour + 60000).toString())
        File(MainConfig.newsStorageDirectory, "news.json").delete()
        assertEquals(true, news())
        assertFalse(File(MainConfig.newsStorageDirectory, "news.json").exists())
        newsStamp.writeText((now - 2 * hour).toString())
        assertEquals(true, news())
        assertTrue(File(MainConfig.newsStorageDirectory, "news.json").exists())

        // Catalogs use a 25 hour window, checked the same way: now minus 90,000,000 ms plus one
        // minute skips, and now minus 90,000,000 ms fetches.
        catalogStamp.writeText((now - 25 * hour + 60000).toString())
        assertEquals(true, catalogs())
        assertFalse(File(MainConfig.catalogStorageDirectory, "catalogs.json").exists())
        catalogStamp.writeText((now - 25 * hour).toString())
        assertEquals(true, catalogs())
        assertTrue(File(MainConfig.catalogStorageDirectory, "catalogs.json").exists())

        // DK items use the same 25 hour window as catalogs.
        dkStamp.writeText((now - 25 * hour + 60000).toString())
        assertEquals(true, dk())
        assertFalse(File(MainConfig.dkItemsStorageDirectory, "dk_optik.json").exists())
        dkStamp.writeText((now - 25 * hour).toString())
        // Only the run that fetches is given the connected flag.
        MainConfig.isConnected.value = true
        assertEquals(true, dk())
        assertTrue(File(MainConfig.dkItemsStorageDirectory, "dk_optik.json").exists())
    }

    @Test
    fun catalogueKeysStayInsideTheCatalogueFolder() {
        // The test edits the shared backend data copy, and the finally block restores it so later
        // tests see the original list.
        val data = TestSupport.backendData()
        val list = File(data, "prospekt.json")
        val original = list.readText()
        File(data, "files/cat-a.pdf").copyTo(File(data, "files/escape.pdf"), overwrite = true)
        list.writeText(original.replaceFirst("\"dlkey\": \"cat-a.pdf\"", "\"dlkey\": \"../escape.pdf\""))
        try {
            assertEquals(true, catalogs())
            assertFalse(File(MainConfig.catalogStorageDirectory!!.parentFile, "escape.pdf").exists())
            // The other entries still download despite the bad key.
            assertTrue(File(MainConfig.catalogStorageDirectory, "cat-b.pdf").isFile)
        } finally {
            list.writeText(original)
            File(data, "files/escape.pdf").delete()
        }
    }

    @Test
    fun failedDownloadKeepsOldStampAndNextOnlineBroadcastRetries() {
        val data = File(TestSupport.backendData(), "files")
        val activity = start()
        // Removing cat-b from the backend makes that one download fail. A stamp of "1" is one
        // millisecond after the epoch, far outside any window, so a sync is due.
        File(data, "cat-b.pdf").renameTo(File(data, "cat-b.pdf.off"))
        val stamp = File(MainConfig.catalogStorageDirectory, "lastSyncedTimestamp")
        stamp.writeText("1")
        try {
            TestSupport.connectivity(true)
            TestSupport.idleUntil { File(MainConfig.catalogStorageDirectory, "cat-a.pdf").isFile && hidden(activity, R.id.catalogProgressBar) }
            // A partly failed run saves cat-a but leaves the stamp as it was.
            assertEquals("1", stamp.readText())
            assertFalse(File(MainConfig.catalogStorageDirectory, "cat-b.pdf").exists())
        } finally {
            File(data, "cat-b.pdf.off").renameTo(File(data, "cat-b.pdf"))
        }
        // A second online broadcast starts a fresh run. It succeeds now and rewrites the stamp.
        TestSupport.connectivity(true)
        TestSupport.idleUntil { File(MainConfig.catalogStorageDirectory, "cat-b.pdf").isFile && stamp.readText() != "1" }
    }
}
