/*
 * Shows a news entry in a WebView. onCreate takes the entry position from the "newsEntryPOS"
 * argument and gets a NewsViewModel scoped to the activity, so it is shared with that activity's
 * other fragments. onViewCreated sets up the WebView, then clears cookies and leaves the rest to
 * CookieCallback, which gets the view.
 */
package app.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.NewsViewModel
import de.raltelix.hsk.R

class NewsDetailFragment: Fragment() {
    val logTag =  NewsDetailFragment::class.simpleName
    /**
     * Stays 0 when the fragment has no arguments.
     */
    var newsEntryPos: Int = DEFAULT_POSITION
    @JvmField var viewModel : NewsViewModel? = null
    lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is kept across configuration changes, so its fields survive them.
        retainInstance = true
        viewModel = ViewModelProvider(requireActivity()).get<NewsViewModel>(NewsViewModel::class.java)
        arguments?.let {
            newsEntryPos = it.getInt("newsEntryPOS")
            Log.d(logTag, "onCreateView news pos: $newsEntryPos")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.news_detail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The model reference is dropped with the view; code reading viewModel afterwards sees
        // null.
        viewModel = null
    }
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        Log.d(logTag, "initWebView")
        mWebView = v.findViewById(R.id.webview)
        // These settings let pages loaded from local files reach other local files and content
        // providers.
        mWebView.settings.allowFileAccess = true
        mWebView.settings.allowFileAccessFromFileURLs = true
        mWebView.settings.allowUniversalAccessFromFileURLs = true
        mWebView.settings.allowContentAccess = true
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.loadsImagesAutomatically = true
        mWebView.webViewClient = DocWebViewClient()
        // Permission requests from the page go to PermissionChromeClient, which hands them to this
        // fragment.
        mWebView.webChromeClient = PermissionChromeClient(this)
        // Only a debuggable build opens its web contents to a debugger.
        WebView.setWebContentsDebuggingEnabled((requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        mWebView.settings.javaScriptEnabled = true

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // removeAllCookies completes asynchronously, so the next step runs in CookieCallback,
        // which receives the cookie manager and the view.
        cookieManager.removeAllCookies(
            CookieCallback(this, cookieManager, v)
        )
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
