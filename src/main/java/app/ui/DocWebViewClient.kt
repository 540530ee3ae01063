/*
 * Keeps every link navigation inside the WebView that uses this client rather than passing it
 * elsewhere.
 */
package app.ui

import android.webkit.WebView
import android.webkit.WebViewClient

class DocWebViewClient() : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // always return false to allow the WebView to handle the url
        // we can thus be sure that no other app is used to show the file
        return false
    }
}
