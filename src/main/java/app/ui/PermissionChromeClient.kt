/*
 * Forwards permission requests from the news WebView's page to a PermissionRunnable on the UI
 * thread of the fragment's activity.
 */
package app.ui

import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import app.permission.PermissionRunnable

class PermissionChromeClient(private val fragment:NewsDetailFragment): WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        Log.d(fragment.logTag, "onPermissionRequest")
        fragment.activity?.runOnUiThread(PermissionRunnable(fragment, request))
    }
}
