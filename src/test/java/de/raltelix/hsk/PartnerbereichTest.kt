/*
 * Robolectric tests of PartnerbereichActivity, the web area that is reached after login. open logs
 * in through MainActivity, clicks the menu item and starts the activity from that intent or from a
 * given customUrl intent. It then waits until the WebView has loaded a URL, which only happens
 * after the session check. The tests drive the activity's WebViewClient, WebChromeClient, download
 * listener and back key directly, and check what reaches the WebView, CookieManager,
 * DownloadManager and the permission requests.
 */
package de.raltelix.hsk

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import app.ui.NetUtils
import de.raltelix.hsk.content.MainConfig
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebuggingWebViewShadow::class])
class PartnerbereichTest {
    /**
     * This is the page loaded from the menu, and also the page a lost session leads back to.
     */
    private val partnerUrl = "https://www.partner-portal.example/de/de/partnerbereich"

    @Before
    fun setUp() = TestSupport.reset()

    private fun open(custom: Intent? = null): PartnerbereichActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.login(main)
        main.findViewById<View>(R.id.menu_item_partnerbereich).performClick()
        // A custom intent replaces the menu intent; the login and the menu click happen either
        // way.
        val activity = Robolectric.buildActivity(PartnerbereichActivity::class.java, custom ?: shadowOf(main).nextStartedActivity).setup().get()
        // The page loads once the session is checked.
        TestSupport.idleUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        return activity
    }

    @Test
    fun partnerAreaFromMenu() {
        val activity = open()
        val web = shadowOf(activity.webView)
        assertEquals(partnerUrl, web.lastLoadedUrl)
        // The session cookie is already in CookieManager for the page's URL.
        assertTrue(CookieManager.getInstance().getCookie(partnerUrl).contains("viur_session_key="))
        // A build that is not debuggable keeps the session's pages closed to a debugger.
        assertEquals(false, DebuggingWebViewShadow.debugging)
        // Starting the activity asks for storage and camera together, using the activity's own
        // request code.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), asked.requestedPermissions)
        assertEquals(activity.permissionRequestCode, asked.requestCode)

        // Back goes back in the web history while there is one.
        web.setCanGoBack(true)
        // While the history can go back, the back key calls goBack once and the event is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)

        // Downloads carry the session cookie only to the vendor host over HTTPS.
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // HTTPS to the vendor host gets the cookie; plain HTTP to the same host and HTTPS to
        // another host do not.
        for ((url, withCookie) in listOf(
            "https://www.vendor.example/file/download/aufmass-1.pdf" to true,
            "http://www.vendor.example/file/download/aufmass-1.pdf" to false,
            "https://www.elsewhere.example/file/download/aufmass-1.pdf" to false
        )) {
            web.downloadListener.onDownloadStart(url, "agent", "attachment; filename=\"aufmass-1.pdf\"", "application/pdf", 10)
            // The newest download request is at index requestCount - 1. A missing Cookie header
            // counts as no session cookie.
            val cookie = shadowOf(manager.getRequest(manager.requestCount - 1L)).requestHeaders.firstOrNull { it.first == "Cookie" }?.second
            assertEquals(withCookie, cookie?.contains("viur_session_key=") == true)
        }

        // The page may use the camera only from local files.
        val answers = mutableListOf<String>()
        for (origin in listOf("https://www.elsewhere.example", "file:///")) {
            web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers.add("grant " + resources.single()) }
                override fun deny() { answers.add("deny") }
            })
        }
        // Answers come in origin order: the remote origin is denied and the local file origin gets
        // the camera.
        assertEquals(listOf("deny", "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers)
    }

    @Test
    fun webViewClientRules() {
        val activity = open()
        val client = shadowOf(activity.webView).webViewClient
        val lost = activity.findViewById<View>(R.id.no_connection)

        // Offline: the lost-connection view instead of the page, until the device is online again.
        MainConfig.isConnected.value = false
        // Offline, the URL is held back and the lost-connection view is shown; going online hides
        // it again.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "$partnerUrl/next"))
        assertEquals(View.VISIBLE, lost.visibility)
        TestSupport.connectivity(true)
        assertEquals(View.GONE, lost.visibility)

        // Online, the partner URL loads in the WebView itself, with the progress bar shown.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "$partnerUrl/next"))
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        // The list page loads, on a cleared history.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.partner.example/de/de/aufmass/list"))
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled())

        // The portal's home page means the session was lost: log in again and reload the partner area.
        activity.webView.loadUrl("about:blank")
        val oldCookies = NetUtils.cookies
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.partner-portal.example/de/de"))
        TestSupport.idleUntil { shadowOf(activity.webView).lastLoadedUrl == partnerUrl }
        // Logging in again gives new, non-empty cookies.
        assertTrue(NetUtils.cookies!!.isNotEmpty() && NetUtils.cookies != oldCookies)
    }

    @Test
    fun customUrlAndPermissionDialog() {
        val app = RuntimeEnvironment.getApplication()
        // With a rationale due, the activity shows a dialog instead of asking for permissions at
        // once. Its positive button then sends the request with the same code.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        val url = "https://www.partner.example/de/de/aufmass/view/a1?style=send"
        val activity = open(Intent(app, PartnerbereichActivity::class.java).putExtra("customUrl", url))
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(url).contains("viur_session_key="))

        assertNull(shadowOf(activity).lastRequestedPermission)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(activity.permissionRequestCode, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}
