/*
 * Robolectric tests of NetUtils cookie parsing and of ensureLogin's callback across connection,
 * key data and session states. TestSupport.reset gives each test a fresh state.
 */
package app.ui

import android.app.Activity
import de.raltelix.hsk.TestSupport
import de.raltelix.hsk.content.KeyExchangeData
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.UserContent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetUtilsTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun parseCookiesKeepsNameAndValue() {
        val lines = listOf(
            "ViurCookieTest=1; SameSite=None; expires=Mon, 16-Mar-2022 21:13:51 GMT; httponly; path=/",
            "viur_session_key=abc; Max-Age=28800; Path=/; HttpOnly; Secure",
            "viur_security_token=dG9rZW4=; path=/"
        )
        // Only the name=value pairs survive, joined with "; " under one Cookie header in input
        // order. Expiry, path, flags and Max-Age are dropped.
        assertEquals(mapOf("Cookie" to "ViurCookieTest=1; viur_session_key=abc; viur_security_token=dG9rZW4="), NetUtils.parseCookies(lines))
    }

    @Test
    fun ensureLoginNeedsConnectionAndAppKey() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Key data is cached but isConnected has not been set true yet, so the first call reports
        // false.
        UserContent.cacheKeyExchangeData(KeyExchangeData("OKAY", "authkey-partner-1", "user-partner-1", TestSupport.UID))
        val results = mutableListOf<Boolean>()
        NetUtils.ensureLogin(activity) { results.add(it) }
        MainConfig.isConnected.value = true
        // Now connected but without key data: false again.
        UserContent.cacheKeyExchangeData(null)
        NetUtils.ensureLogin(activity) { results.add(it) }
        assertEquals(listOf(false, false), results)
        // Neither refusal stored cookies.
        assertEquals(null, NetUtils.cookies)

        // A login with the app key reports once, after the user is fetched.
        UserContent.cacheKeyExchangeData(KeyExchangeData("OKAY", "authkey-partner-1", "user-partner-1", TestSupport.UID))
        NetUtils.ensureLogin(activity) { results.add(it) }
        // Waits for the asynchronous login rather than idling a fixed amount.
        TestSupport.idleUntil { results.size > 2 }
        assertEquals(listOf(false, false, true), results)
        // The login also fetched and cached the current user.
        assertEquals("Petra", UserContent.currentUser!!.firstname)

        // Stored cookies of an expired session: the probe fails, a fresh login reports once.
        results.clear()
        UserContent.currentUser = null
        NetUtils.cookies = listOf("viur_session_key=expired; path=/")
        // The cookie lines and the header map both carry the expired session, so ensureLogin
        // probes with it first.
        NetUtils.setCookies(mapOf("Cookie" to "viur_session_key=expired"))
        NetUtils.ensureLogin(activity) { results.add(it) }
        TestSupport.idleUntil { UserContent.currentUser != null }
        // One more idle after the user arrives, so a late second callback would show up in
        // results.
        TestSupport.idle()
        assertEquals(listOf(true), results)
    }
}
