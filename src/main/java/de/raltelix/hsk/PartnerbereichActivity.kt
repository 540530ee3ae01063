/*
 * Hosts a WebView for the partner area behind a login. onCreate asks for storage and camera
 * permissions, picks the start URL and calls initWebView. initWebView configures the WebView and
 * installs both clients, and once NetUtils.ensureLogin reports a login it clears cookies through a
 * CookieCallback. The view client catches navigation to show a no-connection view when offline, to
 * reset history on the list page and to restart the login when the home page signals a failed
 * login. The chrome client drives the progress bar. A connectivity receiver is registered only
 * between onResume and onPause.
 */
package de.raltelix.hsk

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.CookieCallback
import app.ui.DownloadStartListener
import app.ui.NetUtils
import app.ui.PermissionClickListener
import de.raltelix.hsk.content.MainConfig

class PartnerbereichActivity : BaseActivity() {
    val logTag: String = PartnerbereichActivity::class.java.simpleName
    /**
     * Holds the customUrl extra when present, otherwise the fixed portal default assigned in
     * onCreate.
     */
    lateinit var partnerUrl:String

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    /**
     * Overlay that PartnerWebViewClient shows when a load is tried while offline. A later allowed
     * load or ConnectivityReceiver hides it again.
     */
    lateinit var lostConnectionView: View

    /**
     * Request code sent with the permission request in onCreate.
     */
    val permissionRequestCode = 123

    /**
     * Non-null only while the activity is resumed. onPause unregisters it and clears it, so one
     * receiver is never unregistered twice.
     */
    var connectivityReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(logTag, "onCreate")
        setContentView(R.layout.partnerbereich_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar).also {
            setSupportActionBar(it)
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Für WebView zugriff auf Kamera und Bilder ohne Nachfrage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the storage permission is checked. When it is missing, the user sees a
            // rationale dialog after an earlier denial, or otherwise gets one system request for
            // storage and camera together.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    //If the user has denied the permission previously your code will come to this block

                    val builder = AlertDialog.Builder(this)

                    builder.setMessage("Write external storage permission is required.")
                    builder.setTitle("Please grant permission")
                    // OK hands the follow-up to PermissionClickListener. Cancel has no listener
                    // and only dismisses the dialog.
                    builder.setPositiveButton("OK", PermissionClickListener(this))
                    builder.setNeutralButton("Cancel", null)

                    val dialog = builder.create()

                    dialog.show()


                } else {
                    //And finally ask for the permission
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                        ), permissionRequestCode
                    )
                }
            }

        }

        if (intent.hasExtra("customUrl")) {
            // An extra stored under customUrl must be a non-null string, since the !! throws
            // otherwise.
            partnerUrl = intent.getStringExtra("customUrl")!!
        } else {
            partnerUrl = "https://www.partner-portal.example/de/de/partnerbereich"
        }
        lostConnectionView = findViewById(R.id.no_connection)
        progressBar = findViewById(R.id.progressBar)
        // Both views are looked up before initWebView because the clients it installs touch them
        // on the first navigation.
        initWebView(savedInstanceState)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.global, menu)
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(savedInstanceState: Bundle?){
        Log.d(logTag, "initWebView")

        webView = findViewById(R.id.webview)


        // Local file access is on, but pages loaded from file URLs may not read other files or
        // cross-origin content.
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = false

        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.setDownloadListener(DownloadStartListener(this))

        // Erst Session prüfen, ggf. erneut einloggen.

        webView.webViewClient = PartnerWebViewClient(this)
        // Both clients are inner classes holding this activity. That lets them toggle
        // lostConnectionView and progressBar and call initWebView again.
        webView.webChromeClient = PartnerWebChromeClient(this)

        // Only a debuggable build opens its web contents to a debugger.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        // ensureLogin answers through the lambda. Only on success is the cookie store enabled and
        // cleared, with CookieCallback receiving savedInstanceState and the manager. On failure,
        // only a log line is written here.
        NetUtils.ensureLogin(this) { isLoggedIn ->
            if(isLoggedIn) {
                val myCookieManager: CookieManager = CookieManager.getInstance()
                myCookieManager.setAcceptCookie(true)
                myCookieManager.removeAllCookies(CookieCallback(this, savedInstanceState, myCookieManager))

            }else{
                Log.d(logTag, "ensureLogin failed!")
            }
        }

    }

    inner class PartnerWebViewClient(private val activity: PartnerbereichActivity) : WebViewClient(){
        private val logTag: String = PartnerbereichActivity::class.java.simpleName

        /**
         * Logs the request and defers to the platform default, which forwards to the String
         * overload below. The offline and login checks there therefore run on every API level.
         */
        @RequiresApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            if(request != null) {
                Log.d(logTag, "shouldOverrideUrlLoading:request url = " + request.url)
                if (Build.VERSION.SDK_INT >= 24) {
                    Log.d(logTag, "shouldOverrideUrlLoading:request isRedirect = " + request.isRedirect)
                }
                Log.d(logTag, "shouldOverrideUrlLoading:request requestHeaders = " + request.requestHeaders)
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.d(logTag, "shouldOverrideUrlLoading:url url = $url")

            // Offline means isConnected is exactly false; a null value counts as connected.
            // Returning true cancels the load and shows the overlay. about:blank is always let
            // through.
            if(MainConfig.isConnected.value == false && !url.contains("about:blank")){
                // keine Netzwerkverbindung
                activity.lostConnectionView.visibility = View.VISIBLE
                return true
            }
            // Any load that passes the offline check hides an overlay left by an earlier offline
            // attempt.
            activity.lostConnectionView.visibility = View.GONE

            // The list page loads on a cleared history.
            if(url.contains("aufmass/list", true)){
                // After this, the back key cannot leave the list page for earlier pages, since
                // onKeyDown goes back only while canGoBack is true.
                view.clearHistory()
            }

            // Only an exact match of the portal home URL counts. The stored cookies are dropped
            // and initWebView runs again with no saved state, repeating the ensureLogin round
            // trip. Returning true keeps the home page itself from loading.
            if (url.contentEquals("https://www.partner-portal.example/de/de")) {
                // Bei Fehlgeschlagenem Login (Redirect to Startseite)
                Log.d(logTag, "shouldOverrideUrlLoading:url Redirecting to home page: login unsuccessful!")
                NetUtils.cookies = emptyList()
                initWebView(null)
                return true
            }

            // The bar is shown for every allowed navigation and hidden by PartnerWebChromeClient
            // once progress reaches 100.
            activity.progressBar.visibility = View.VISIBLE
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    inner class PartnerWebChromeClient(private val activity: PartnerbereichActivity) : WebChromeClient(){
        private val logTag: String = PartnerbereichActivity::class.java.simpleName

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            Log.d(logTag, "onPermissionRequest")
            Log.d(logTag, request.origin.toString())
            if (request.origin.toString() == "file:///") {
                Log.d(logTag, "GRANTED")
                request.grant(request.resources)
            } else {
                Log.d(logTag, "DENIED")
                request.deny()
            }
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // At 100 the bar is hidden, but its progress is still set to 100. The next navigation
            // therefore shows it full until the first new progress update.
            if (newProgress == 100) {
                activity.progressBar.visibility = View.GONE
            }

            activity.progressBar.progress = newProgress
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver)
            connectivityReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        // A new receiver per resume pairs with the unregister in onPause, so at most one is
        // registered at a time.
        connectivityReceiver = ConnectivityReceiver()
        registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The WebView's back/forward list goes into the bundle that later returns as
        // savedInstanceState and is passed on to CookieCallback.
        webView.saveState(outState)
        Log.d(logTag, "myWebView saveState: $outState")
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extras = intent.extras
            val networkInfo = extras?.getParcelable<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
            val noConnectivity = extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)
            // Both must hold: network info is present and connected, and EXTRA_NO_CONNECTIVITY
            // reads false. Missing extras make noConnectivity null, so nothing changes. This
            // receiver only hides the overlay; showing it is left to PartnerWebViewClient.
            if ((networkInfo != null && networkInfo.isConnected) && (noConnectivity == false)) {
                // Have connection
                lostConnectionView.visibility = View.GONE
            }
        }
    }
}
