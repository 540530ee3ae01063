/*
 * Robolectric tests of the news list and its detail views in phone and tablet layouts. openNews
 * waits for the news and catalogue syncs and then opens NewsActivity from MainActivity's menu, and
 * rows lays out a RecyclerView so its children exist. On a phone, a row click starts
 * NewsDetailMobilesActivity, which loads the synced page file and moves NetUtils.cookies into the
 * WebView's cookie store. On a tablet, the click loads the page into the NewsDetailFragment pane
 * instead, and a NewsListFragment can drive the same pane.
 */
package de.raltelix.hsk

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.NetUtils
import app.ui.NewsDetailFragment
import de.raltelix.hsk.content.MainConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebuggingWebViewShadow::class])
class NewsTest {
    @Before
    fun setUp() = TestSupport.reset()

    /** Syncs through MainActivity, then opens the news list from its menu. */
    private fun openNews(): NewsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.connectivity(true)
        // No one is logged in, so only the news and catalogue bars are awaited.
        TestSupport.idleUntil {
            main.findViewById<View>(R.id.newsProgressBar).visibility != View.VISIBLE &&
                main.findViewById<View>(R.id.catalogProgressBar).visibility != View.VISIBLE
        }
        main.findViewById<View>(R.id.menu_item_news).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(NewsActivity::class.java, intent).setup().get()
    }

    private fun rows(list: RecyclerView): List<View> {
        TestSupport.idle()
        list.measure(0, 0)
        list.layout(0, 0, 800, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Each entry's page is a file in newsStorageDirectory named after the entry, loaded through a
     * file URL.
     */
    private fun pageUrl(name: String) = "file://" + File(MainConfig.newsStorageDirectory, name).absolutePath

    @Test
    fun newsListOpensDetailOnPhone() {
        val news = openNews()
        val rows = rows(news.findViewById(R.id.newnews_list))
        assertEquals(listOf("Neue Duschkabinen 2021", "Messetermine"),
            rows.map { it.findViewById<TextView>(R.id.item_title).text.toString() })
        assertNotNull(rows[0].findViewById<ImageView>(R.id.previewImage).drawable)

        CookieManager.getInstance().setCookie("https://www.portal.example", "stale=1")
        // The stale cookie must be replaced by NetUtils.cookies: after the detail opens, only the
        // session cookie is left.
        NetUtils.cookies = listOf("viur_session_key=abc")
        rows[1].performClick()
        val intent = shadowOf(news).nextStartedActivity
        assertEquals(NewsDetailMobilesActivity::class.java.name, intent.component!!.className)
        // The entry travels as its list position, so the second row gives 1.
        assertEquals(1, intent.getIntExtra("newsEntryPOS", -1))

        val detail = Robolectric.buildActivity(NewsDetailMobilesActivity::class.java, intent).setup().get()
        // Idling lets the WebView's load run before lastLoadedUrl is read.
        TestSupport.idle()
        assertEquals(pageUrl("n2"), shadowOf(detail.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("viur_session_key=abc", CookieManager.getInstance().getCookie("https://www.portal.example"))
        assertEquals(false, DebuggingWebViewShadow.debugging)
    }

    @Test
    fun tabletShowsDetailPaneAndNewsListFragmentFollowsTheList() {
        // A smallest width of 600dp selects the two-pane layout, in which the first entry is
        // loaded on start.
        RuntimeEnvironment.setQualifiers("sw600dp-w800dp-h1280dp")
        val news = openNews()
        TestSupport.idle()
        // The pane is looked up anew on each call, so it finds whichever fragment currently
        // carries the tag.
        val pane = { (news.supportFragmentManager.findFragmentByTag("newsDetailFragment") as NewsDetailFragment).mWebView }
        assertEquals(pageUrl("n1"), shadowOf(pane()).lastLoadedUrl)

        rows(news.findViewById(R.id.newnews_list))[1].performClick()
        TestSupport.idle()
        // On a tablet, a row click starts no activity.
        assertNull(shadowOf(news).nextStartedActivity)
        assertEquals(pageUrl("n2"), shadowOf(pane()).lastLoadedUrl)
        // The pane holds one detail at a time.
        assertEquals(1, news.supportFragmentManager.fragments.count { it is NewsDetailFragment })

        val fragment = NewsListFragment()
        // The fragment is added into the detail container. Its first row then reloads the first
        // entry in the pane.
        news.supportFragmentManager.beginTransaction().add(R.id.news_detail_container, fragment).commitNow()
        val rows = rows(fragment.requireView() as RecyclerView)
        assertEquals("Neue Duschkabinen 2021", rows[0].findViewById<TextView>(R.id.item_title).text.toString())
        rows[0].performClick()
        TestSupport.idle()
        assertEquals(pageUrl("n1"), shadowOf(pane()).lastLoadedUrl)
    }

    @Test
    fun entryWithoutPageFileDoesNothing() {
        val news = openNews()
        // Without the page file, the row click starts nothing.
        File(MainConfig.newsStorageDirectory, "n2").delete()
        rows(news.findViewById(R.id.newnews_list))[1].performClick()
        assertNull(shadowOf(news).nextStartedActivity)
    }
}
