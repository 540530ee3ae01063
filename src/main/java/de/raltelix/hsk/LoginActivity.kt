/*
 * Shows a web login in a WebView. When navigation reaches the app key path, it fetches an exchange
 * key using the WebView's cookies, trades that key for key exchange data, caches the result and
 * then checks the login. onCreate enables JavaScript and installs a navigation client that only
 * lets two known hosts load, plus a chrome client that drives the progress bar. It then clears all
 * cookies and hands completion to CookieSetCallback. A connectivity receiver is registered in
 * onResume and removed in onPause, and the activity finishes once NetUtils.ensureLogin reports
 * success.
 */
package de.raltelix.hsk

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.ui.BaseActivity
import app.ui.CookieSetCallback
import app.ui.NetUtils
import com.google.gson.Gson
import de.raltelix.hsk.content.KeyExchangeData
import de.raltelix.hsk.content.UserContent

class LoginActivity : BaseActivity() {
    val TAG = LoginActivity::class.simpleName

    /**
     * Assigned in onCreate before either web client or the receiver can touch it.
     */
    private lateinit var noConnectionView: View;
    private lateinit var progressBar: ProgressBar;

    lateinit var webView:WebView

    /**
     * Null while paused; onPause unregisters and clears it, so each registration is removed
     * exactly once.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        setContentView(R.layout.partnerbereich_activity)


        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        noConnectionView = findViewById<View>(R.id.no_connection)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)

        webView = findViewById(R.id.webview)
        with ( webView)
        {
            settings.javaScriptEnabled = true
            // Both clients get the activity so they can reach its progress bar.
            webViewClient = LoginWebViewClient(this@LoginActivity)
            webChromeClient = ProgressWebChromeClient(this@LoginActivity)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Start the login with an empty cookie store
        cookieManager.removeAllCookies(CookieSetCallback(this, cookieManager))
    }


    override fun onPause() {
        super.onPause()

        // The let skips unregisterReceiver when nothing is registered, since unregistering an
        // unknown receiver throws IllegalArgumentException.
        connectivityReceiver?.let { unregisterReceiver(it) }

        connectivityReceiver = null
    }

    override fun onResume() {
        super.onResume()

        // A fresh receiver is created on every resume and matched by the unregister in the next
        // onPause.
        val receiver = ConnectivityReceiver()
        connectivityReceiver = receiver

        val networkStateChangedFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

        registerReceiver(receiver, networkStateChangedFilter)
    }


    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            val networkInfo = extras?.getParcelable<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
            val noConnectivityFlag = extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)

            // The state is true only if network info exists, reports connected, and the
            // no-connectivity extra is false; missing extras give null, which fails the == false
            // check.
            val state = networkInfo?.let {
                it.isConnected && (noConnectivityFlag == false)
            } ?: false

            // Only the connected case is handled here; nothing in this receiver makes the view
            // visible again.
            if (state) {
                noConnectionView.visibility = View.GONE
            }
        }
    }


    /**
     * Shows the loading progress of the web view in the progress bar.
     */
    private inner class ProgressWebChromeClient(private val activity: LoginActivity) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // At 100 the bar is hidden; handleUrl shows it again when a known-host page starts
            // loading.
            if(newProgress == 100) {
                activity.progressBar.visibility = View.GONE
            }

            activity.progressBar.progress = newProgress
        }
    }


    private inner class LoginWebViewClient(private val activity: LoginActivity) : WebViewClient() {
        private val TAG = LoginActivity::class.simpleName

        /**
         * Handles a navigation of the login web view.
         *
         * If the path contains '/de/de/appauth/createKeyForApp', the app key is exchanged,
         * the login is checked and true is returned.
         * Pages of the known hosts are loaded in the web view (false is returned),
         * all other urls are blocked (true is returned).
         */
        private fun handleUrl(view: WebView?, url: Uri): Boolean {
            val urlPath = url.path
            val urlHost = url.host

            Log.d(TAG, "shouldOverrideUrlLoading: request.url.path = $urlPath")
            Log.d(TAG, "shouldOverrideUrlLoading: request.url.host = $urlHost")

            // Matching is by case-insensitive substring, so any path containing this segment
            // starts the key exchange instead of loading the page.
            if (urlPath?.contains("/de/de/appauth/createKeyForApp", ignoreCase = true) == true
                ) {

                // The key exchange requests block, so they run off the UI thread; the login
                // goes on on the UI thread.
                Thread {
                    // The WebView's session cookie is copied into NetUtils, so the follow-up
                    // requests carry the same login; an absent cookie becomes an empty Cookie
                    // header.
                    val cookie = CookieManager.getInstance().getCookie("https://www.vendor.example")
                    Log.d(TAG, "requestExchangeKey: webkit cookies present: ${cookie != null}")
                    NetUtils.cookies = listOf()
                    NetUtils.defaultCookies = mapOf("Cookie" to (cookie ?: ""))

                    // With a null view no request is made and exchangeKey stays null.
                    val exchangeKey = view?.let {
                        val context = it.context
                        val url = "https://www.vendor.example/de/de/appauth/createKeyForApp"
                        Log.d("NetUtils", "requestExchangeKey:keyForAppUrl: $url")
                        val response = NetUtils.getWithCookies(url)

                        // Only the first header value is used; an empty header list skips the
                        // exchange and leaves the result null.
                        val exchangeKeys = response.first.headers["X-HSK-APPAUTH-EXCHANGEKEY"]
                        Log.d("NetUtils", "requestExchangeKey:response: ${response.first.statusCode}, exchangeKey present: ${exchangeKeys.isNotEmpty()}")

                        exchangeKeys.elementAtOrNull(0)?.let { exchangeKey ->
                            val deviceName = Uri.encode(
                                Settings.Secure.getString(
                                    context.getContentResolver(),
                                    "bluetooth_name"
                                ), "utf-8"
                            )
                            // The Bluetooth device name setting and Build.ID are URL-encoded so
                            // they fit into the exchange query string.
                            val deviceId = Uri.encode(Build.ID, "utf-8")
                            val exchangeUrl =
                                "https://www.vendor.example/de/de/appauth/exchangeKey?skey=${exchangeKey}&deviceName=$deviceName&deviceId=$deviceId"
                            Log.d("NetUtils", "requestAppAuthKey:exchangeUrl-request")
                            val exchangeResponse = NetUtils.getWithCookies(exchangeUrl)
                            // get() waits for the response body, which is why this work runs on
                            // the worker thread.
                            val rawData = exchangeResponse.second.get()
                            Log.d("NetUtils", "requestAppAuthKey:response-rawData received")

                            val data = Gson().fromJson(rawData, KeyExchangeData::class.java)
                            Log.d("NetUtils", "requestAppAuthKey:handcrafted-creds: ${data != null}")
                            data
                        }
                    }

                    // Also called with null when any step above produced no data.
                    UserContent.cacheKeyExchangeData(exchangeKey)

                    Log.d(TAG, "requestExchangeKey: exchangeKey: ${exchangeKey != null}")

                    (view?.context as? LoginActivity)?.let { a ->
                        a.runOnUiThread {
                            NetUtils.ensureLogin(a, callback = { isLoggedIn ->
                                if(isLoggedIn) {
                                    Log.d(TAG, "Initial Login succeeded: dismiss!")
                                    a.finish()

                                } else {
                                    Log.d(TAG, "Initial Login failed!")
                                }
                            })
                        }
                    }
                }.start()

                // Returning true keeps the WebView from loading the key URL itself; the worker
                // thread handles it instead.
                return true

            } else if (urlHost != null
                && (urlHost.equals("www.vendor.example", ignoreCase = true)
                        || urlHost.equals("login.partner.example", ignoreCase = true)))
            {
                // Reshows the progress bar that ProgressWebChromeClient hid at 100.
                activity.progressBar.visibility = View.VISIBLE
                return false
            } else {
                // Any other host, or a URL without a host, is swallowed and never loaded.
                return true
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading: url = $url")
            val uri = Uri.parse(url)

            return handleUrl(view, uri)
        }

        /**
         * Variant for API 24+.
         */
        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
        {
            // A null request or URL returns false, so the WebView loads it normally.
            return request?.url?.let { handleUrl(view, it) } ?: false
        }

    }


}
