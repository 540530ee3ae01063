/*
 * Robolectric tests of logging in, rejected logins and logging out, driven through MainActivity's
 * menu. loginFromMenu covers the whole flow. LoginActivity loads the start page, and the test
 * posts the credentials itself with Fuel and copies the session cookie into CookieManager. It then
 * hands the key URL to the WebViewClient, which exchanges keys off the UI thread and finishes the
 * activity. The other tests cover a key request without a session, server answers that drop the
 * stored key, and logout from the profile screen, checking the state kept in MainConfig,
 * UserContent, NetUtils and FirebaseAuth.
 */
package de.raltelix.hsk

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import app.ui.LoginCheckCallback
import app.ui.NetUtils
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.google.firebase.auth.FirebaseAuth
import de.raltelix.hsk.content.KeyExchangeData
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.UserContent
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val vendor = "https://www.vendor.example"
    /**
     * Handing this URL to the WebViewClient is what starts the key exchange.
     */
    private val keyUrl = "$vendor/de/de/appauth/createKeyForApp"

    @Before
    fun setUp() = TestSupport.reset()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun open(main: MainActivity, item: Int): Activity {
        main.findViewById<View>(item).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Builds whatever activity class the click's intent names; the cast is unchecked.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun synced(main: MainActivity) = TestSupport.idleUntil(60000) {
        // The logged-in condition is read from MainConfig on every poll, so one helper serves both
        // states.
        listOf(R.id.newsProgressBar, R.id.catalogProgressBar, R.id.aufmassProgressBar).all { main.findViewById<View>(it).visibility != View.VISIBLE } &&
            (!MainConfig.isLoggedIn || File(MainConfig.dkItemsStorageDirectory, "lastSyncedTimestamp").isFile)
    }

    /**
     * The saved user string is null once the user has logged out.
     */
    private fun savedUser(a: Activity) = a.getSharedPreferences("de.mausbrand.prefs", Context.MODE_PRIVATE)
        .getString(a.getString(R.string.saved_user_skel), null)

    @Test
    fun loginFromMenu() {
        val main = main()
        MainConfig.isConnected.value = true
        CookieManager.getInstance().setCookie(vendor, "stale=1")
        val login = open(main, R.id.menu_item_login) as LoginActivity
        val web = shadowOf(login.webView)
        // The stale cookie set before opening the login screen is gone, so opening it cleared the
        // cookies for that host.
        assertNull(CookieManager.getInstance().getCookie(vendor))
        assertEquals("https://www.portal.example/de/de/appauth/startLogin?style=applogin", web.lastLoadedUrl)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.progressBar).visibility)

        // Only the vendor and login hosts load in the web view.
        val client = web.webViewClient
        // true means the WebView does not load the URL. Hosts other than the vendor and login
        // hosts are held back.
        assertTrue(client.shouldOverrideUrlLoading(login.webView, "https://www.elsewhere.example/de/de"))
        assertFalse(client.shouldOverrideUrlLoading(login.webView, "https://login.partner.example/sso"))

        // The page's form posts the credentials; the session cookie lands in the web view's store.
        val form = Fuel.post("$vendor/de/de/user/auth_userpassword/login", listOf("name" to "partner@handwerk.example", "password" to "partner123"))
            .allowRedirects(false).response().second
        CookieManager.getInstance().setCookie(vendor, form.headers["Set-Cookie"].single())
        // The key exchange requests block, so none of them runs on the UI thread.
        val uiThread = Thread.currentThread()
        val onUiThread = mutableListOf<String>()
        // A Fuel request interceptor wraps the next handler and records the path of every request
        // sent on the test's UI thread.
        val recorder = { next: (Request) -> Request ->
            { request: Request -> if (Thread.currentThread() == uiThread) onUiThread += request.url.path; next(request) }
        }
        FuelManager.instance.addRequestInterceptor(recorder)
        // The finally block removes the interceptor from the FuelManager singleton even if the
        // wait fails, so later requests are not recorded.
        try {
            assertTrue(client.shouldOverrideUrlLoading(login.webView, keyUrl))
            TestSupport.idleUntil { login.isFinishing }
        } finally {
            FuelManager.instance.removeRequestInterceptor(recorder)
        }
        // Only key exchange paths count; other requests may still run on the UI thread.
        assertEquals(listOf<String>(), onUiThread.filter { it.contains("/appauth/") })

        // The stored auth key, the saved user, the partner menu item, the aufmass sync and the
        // Firebase sign-in with TestSupport.UID all follow from one successful exchange.
        assertTrue(File(MainConfig.userDataStorageDirectory, "appconfig.json").readText().contains("authkey-partner-1"))
        assertTrue(savedUser(login)!!.contains("Petra"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu_item_partnerbereich).visibility)
        TestSupport.idleUntil { main.findViewById<View>(R.id.aufmassProgressBar).visibility == View.VISIBLE }
        TestSupport.idleUntil { FirebaseAuth.getInstance().currentUser != null }
        assertEquals(TestSupport.UID, FirebaseAuth.getInstance().currentUser!!.uid)
        synced(main)
    }

    @Test
    fun noExchangeHeaderStaysLoggedOut() {
        val main = main()
        MainConfig.isConnected.value = true
        val login = open(main, R.id.menu_item_login) as LoginActivity
        // Without a session the server sends no exchange key.
        assertTrue(shadowOf(login.webView).webViewClient.shouldOverrideUrlLoading(login.webView, keyUrl))
        // The failure is only visible as this log line, so the test polls the log.
        TestSupport.idleUntil { ShadowLog.getLogsForTag("LoginActivity").any { it.msg == "Initial Login failed!" } }
        assertNull(UserContent.keyExchangeData)
        assertFalse(login.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu_item_login).visibility)
    }

    @Test
    fun rejectedLoginLogsOut() {
        val main = main()
        TestSupport.login(main)
        // The server no longer knows the app key: 401 on login.
        UserContent.cacheKeyExchangeData(KeyExchangeData("OKAY", "authkey-deleted", "user-partner-1", TestSupport.UID))
        NetUtils.cookies = null
        var result: Boolean? = null
        // ensureLogin reports through the callback, which is why the test waits until result is
        // set.
        NetUtils.ensureLogin(main) { result = it }
        TestSupport.idleUntil { result != null }
        assertEquals(false, result)
        assertNull(savedUser(main))
        assertNull(UserContent.keyExchangeData)

        // 403 and 406 log out as well; other failures keep the user.
        MainConfig.isConnected.value = false
        val request = Fuel.get("$vendor/de/de/user/auth_appauthlogin/login")
        // Each status starts from a freshly cached key. 403 and 406 clear it and 412 keeps it,
        // while the callback is given false every time.
        for ((status, loggedOut) in listOf(403 to true, 406 to true, 412 to false)) {
            UserContent.cacheKeyExchangeData(KeyExchangeData("OKAY", "authkey-partner-1", "user-partner-1", TestSupport.UID))
            // The callback is called directly with Fuel's request, response and result, so no
            // network round trip takes place.
            LoginCheckCallback(main) { assertFalse(it) }(request, Response(request.url, status), Result.success(""))
            assertEquals(loggedOut, UserContent.keyExchangeData == null)
        }
    }

    @Test
    fun profileAndLogoutFromMenu() {
        val main = main()
        TestSupport.login(main)
        synced(main)
        val profile = open(main, R.id.menu_item_user_edit)
        assertEquals("Petra Partner", profile.findViewById<TextView>(R.id.user_profile_name).text.toString())
        assertEquals("partner@handwerk.example", profile.findViewById<TextView>(R.id.user_profile_email).text.toString())

        // The session header is taken before logout so it can be replayed against the server
        // afterwards.
        val session = NetUtils.defaultCookies
        profile.findViewById<View>(R.id.user_profile_button_logout).performClick()
        assertTrue(profile.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        assertNull(UserContent.currentUser)
        assertNull(savedUser(main))
        assertNull(UserContent.keyExchangeData)
        // Logout also deletes the aufmass howto directory.
        assertFalse(MainConfig.aufmassHowtoDirectory!!.exists())
        assertTrue(NetUtils.cookies!!.isEmpty() && NetUtils.defaultCookies.isEmpty())
        // The server session is gone as well.
        assertEquals(401, Fuel.get("$vendor/user/getAppUser").header(session).response().second.statusCode)
        // Idling lets the Firebase sign-out and the menu update run.
        TestSupport.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu_item_login).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.menu_item_user_edit).visibility)
        // A visible news progress bar means logout started a fresh sync, which synced then waits
        // out.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.newsProgressBar).visibility)
        synced(main)
    }
}
