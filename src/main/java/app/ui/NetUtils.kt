package app.ui

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.UserContent
import java.net.HttpURLConnection

/**
 * Utilities for networking with the backend servers and applying the login state.
 */
object NetUtils {

    /**
     * Raw Set-Cookie lines from the latest response that had any; DownloadStartListener joins them
     * into its Cookie header. This is null until a response sets cookies.
     */
    var cookies: Collection<String>? = null
    // if responses do not contain new cookies, we keep the ones we have used in the last request as default
    var defaultCookies: Map<String, String> = emptyMap()

    /**
     * Replaces the whole header map and does not merge with earlier entries.
     */
    fun setCookies(headers: Map<String, String>) {
        defaultCookies = headers
    }

    val artikelSetupPaths = hashMapOf(
        Pair("dk_artikel_setup_niche",     "/json/dk_artikel/list?bauform=4&einbauort=1&amount=99&available=de"),
        Pair("dk_artikel_setup_corner",    "/json/dk_artikel/list?bauform=0&einbauort=0&amount=99&available=de"),
        Pair("dk_artikel_setup_circular",  "/json/dk_artikel/list?bauform=1&einbauort=0&amount=99&available=de"),
        Pair("dk_artikel_setup_pentagon",  "/json/dk_artikel/list?bauform=2&einbauort=0&amount=99&available=de"),
        Pair("dk_artikel_setup_walk_in",   "/json/dk_artikel/list?serie.dest.name=Walk%20In&amount=99&available=de"),
        Pair("dk_artikel_setup_bathtub",   "/json/dk_artikel/list?einbauort=3&amount=99&available=de"),
        Pair("dk_artikel_setup_freeform",  "/json/dk_artikel/list?&amount=99&available=de")
    )

    val dkPaths = hashMapOf(
        Pair("dk_optik",    "/json/dk_optik/list"),
        Pair("dk_glass",    "/json/dk_glass/list"),
        Pair("dk_scharnier","/json/dk_scharnier/list"),
        Pair("dk_griff",    "/json/dk_griff/list")
    )

    /**
     * Log in with the current skey, using UserContent.keyExchangeData?.authkey.
     * If even that one is not found..we stop.
     */
    fun loginWithSkey(activity: Activity, callback: (Boolean) -> Unit) {
        // Without key-exchange data there is no authkey, so login fails at once and no request is
        // sent.
        if (UserContent.keyExchangeData == null) {
            Log.d("NetUtils", "ensureLogin: No user credentials found (athKey)!}")
            callback(false)
            return
        }

        // Login takes two steps: fetch a fresh skey, then call the login URL with the stored
        // authkey and that skey. A null skey ends the attempt with false.
        getAsync("https://www.vendor.example/json/skey", JsonStringCallback {
            if (it == null) {
                Log.d("NetUtils", "ensureLogin: Could not get skey!}")
                callback(false)
            } else {
                Log.d("NetUtils", "sKey: received")
                val url =
                    "https://www.vendor.example/de/de/user/auth_appauthlogin/login?key=${UserContent.keyExchangeData!!.authkey}&skey=$it"

                val authkey = UserContent.keyExchangeData!!.authkey
                // Header values are URL-encoded so spaces or non-ASCII characters in device names
                // stay valid in a header.
                val appVersion = Uri.encode("2021.10.1", "utf-8")

                val sdk = Build.VERSION.SDK_INT.toString()
                val deviceId = Uri.encode(Build.ID, "utf-8")

                val deviceVisibleName =
                    Uri.encode(
                        Settings.Secure.getString(
                            activity.contentResolver,
                            "bluetooth_name"
                        ), "utf-8"
                    )

                val model = Build.MODEL
                val deviceModelName = Uri.encode(model, "utf-8")
                val deviceModel = Uri.encode(model, "utf-8")


                // This map replaces the stored Cookie header, so the login request carries the
                // device headers and no previous session.
                NetUtils.setCookies(
                    mapOf(
                        Pair("X-AppAuth", authkey),
                        Pair("X-App-Version", appVersion),
                        Pair("X-Device-ID", deviceId),
                        Pair("X-Device-VisibleName", deviceVisibleName),
                        Pair("X-Device-System-Name", "android"),
                        Pair("X-Device-System-Version", sdk),
                        Pair("X-Device-Model", "tablet"),
                        Pair("X-Device-Model-Name", deviceModelName),
                        Pair("X-Device-Localized-Model", deviceModel)
                    )
                )

                // LoginCheckCallback decides the outcome and calls callback.
                NetUtils.getAsync(url, LoginCheckCallback(activity, callback))
            }
        })
    }

    /**
     * example input: Collection[ "ViurCookieTest=1; SameSite=None; expires=Mon, 16-Mar-2022 21:13:51 GMT; httponly; path=/",
     *   "viur_security_token=/-3829381249; SameSite=None; expires=Sun, 16-Jan-2022 22:23:51 GMT; Max-Age=28800; httponly; path=/",
     *   "viur_session_key=whateverchars; SameSite=None; Max-Age=807600; expires=Sat, 12-Mar-2022 22:23:51 GMT; httponly; path=/"
     * ]
     *
     * example output: Map("Cookie" to "ViurCookieTest=1; viur_security_token=/-3829381249; viur_session_key=whateverchars")
     */
    fun parseCookies(cookies: Collection<String>): Map<String, String> {
        // Keeps only name=value from each Set-Cookie line and drops attributes such as path or
        // expires. A line without "=" throws. The result always has one entry, so empty input
        // gives an empty Cookie value.
        Log.d("NetUtils", "consumeViurCookies: input ${cookies.size} cookies")
        val cookieString = cookies.joinToString("; ") {
            // Only the first "=" ends the name, so a value such as a padded token keeps its own.
            val nameValueString = it.split("=", limit = 2)
            nameValueString[0] + "=" + nameValueString[1].split(";")[0]
        }
        return mapOf("Cookie" to cookieString)
    }

    /**
     * Ensures the user is online and logged in. If not, either asks for a current session AUTH cookie
     * and reuses UserContent.keyExchangeData?.authkey to login from stored authkey. If even that one is not found..
     * we stop.
     */
    fun ensureLogin(activity: Activity, callback: (Boolean) -> Unit) {
        // Only an explicit false counts as offline. An unknown (null) state still goes ahead.
        if (MainConfig.isConnected.value == false) {
            Log.d("NetUtils", "ensureLogin: Network connection is offline. Cannot login nor test")
            callback(false)
            return
        }

        // No stored cookies means no session, so this goes straight to the skey login.
        val cookiesString = cookies
        if (cookiesString == null || cookiesString.isEmpty()) {
            Log.d("NetUtils", "ensureLogin: cookiesString is empty: need to login}")
            loginWithSkey(activity, callback)
        } else {
            // assume Partnerbereich is shown, perform test
            val handler: (Int) -> Unit = { status ->
                if (status != HttpURLConnection.HTTP_OK) {
                    loginWithSkey(activity, BooleanCallbackAdapter(callback))
                } else {
                    callback(true)
                }
            }
            // Probes the current session. Any status other than 200 starts a fresh skey login, so
            // the callback gets one result, after the probe.
            getAsync("https://www.vendor.example/user/getAppUser", UserResponseHandler(activity, handler))
        }
    }

    /**
     * Synchronous counterpart of getAsync. It blocks until the response arrives and updates stored
     * cookies the same way.
     */
    fun getWithCookies(url: String): Pair<Response, Result<String, FuelError>> {
        // the query may carry login keys, so it is left out of the log
        val logUrl = url.substringBefore("?")
        Log.d("NetUtils", "get $logUrl - using cookies?: ${defaultCookies.keys}")
        // Sends the stored map as request headers: either the Cookie header from an earlier
        // response or the device headers from login.
        val triple = Fuel.get(url)
            .header(defaultCookies)
            .allowRedirects(true)  // 302 response
            .responseString()
        val cookiesStrangeFormat = triple.second.headers["Set-Cookie"]
        Log.d("NetUtils", "get $logUrl - response headers: ${cookiesStrangeFormat.size} cookies")

        // Stored cookies are replaced only when the response sets some. Otherwise the last ones
        // stay as defaults for the next request.
        if (cookiesStrangeFormat.isNotEmpty()) {
            cookies = cookiesStrangeFormat
            val parsedCookies = parseCookies(cookiesStrangeFormat)
            if (parsedCookies.isNotEmpty()) {
                defaultCookies = parsedCookies
            }
        }
        Log.d("NetUtils", "get $logUrl - found cookies?: ${defaultCookies.keys}")

        return Pair(triple.second, triple.third)
    }

    /**
     * The cookie update runs before callback, so a request issued from inside the callback already
     * sends the new cookies.
     */
    fun getAsync(
        url: String,
        callback: (Request, Response, Result<String, FuelError>) -> Unit
    ): Request {
        // the query may carry login keys, so it is left out of the log
        val logUrl = url.substringBefore("?")
        Log.d("NetUtils", "get $logUrl - using cookies?: ${defaultCookies.keys}")
        return Fuel.get(url)
            .header(defaultCookies)
            .allowRedirects(true)  // 302 response
            .responseString { request, response, result ->
                val cookiesStrangeFormat = response.headers["Set-Cookie"]
                Log.d("NetUtils", "get $logUrl - response headers: ${cookiesStrangeFormat.size} cookies")
                if (cookiesStrangeFormat.isNotEmpty()) {
                    cookies = cookiesStrangeFormat
                    val parsedCookies = parseCookies(cookiesStrangeFormat)
                    if (parsedCookies.isNotEmpty()) {
                        setCookies(parsedCookies)
                    }
                }
                Log.d("NetUtils", "get $logUrl - found cookies?: ${defaultCookies.keys}")
                callback(request, response, result)
            }
    }
}
