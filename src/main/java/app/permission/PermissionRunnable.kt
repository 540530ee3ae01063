/*
 * Grants exactly the resources the request lists by passing the same array back, after logging
 * them comma-separated under the fragment's simple class name.
 */
package app.permission

import android.util.Log
import android.webkit.PermissionRequest
import androidx.fragment.app.Fragment

/**
 * Answers a web view's permission request; posted to the UI thread by the fragment's chrome client.
 */
class PermissionRunnable(private val fragment: Fragment, private val request: PermissionRequest) : Runnable {
    override fun run() {
        Log.d(fragment.javaClass.simpleName, "grant permission: ${request.resources.joinToString()}")
        request.grant(request.resources)
    }
}
