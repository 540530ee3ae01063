/*
 * Hands WebView downloads to the system DownloadManager, which saves each file under the public
 * Downloads folder and notifies when it is done. One listener serves either a
 * PartnerbereichActivity or an AufmassWebFragment. The constructor records which one in kind, and
 * onDownloadStart casts owner back to that type to reach its log tag and a Context. Session
 * cookies from NetUtils are added only to matching HTTPS requests.
 */
package app.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.URLUtil
import de.raltelix.hsk.PartnerbereichActivity

class DownloadStartListener : DownloadListener {
    private val owner: Any
    /**
     * This is 1 for a PartnerbereichActivity owner and 0 for an AufmassWebFragment, and
     * onDownloadStart branches on it.
     */
    private val kind: Int
    constructor(owner_: PartnerbereichActivity) {
        owner = owner_
        kind = 1
    }
    constructor(owner_: AufmassWebFragment) {
        owner = owner_
        kind = 0
    }

    /**
     * Returns a cookie header only for HTTPS URLs on the one host checked below, so other hosts
     * never receive the stored cookies. A null URL, another scheme or host, or no stored cookies
     * gives null.
     */
    private fun cookieHeaderFor(url: String?): String? {
        val uri = Uri.parse(url ?: return null)
        if (!"https".equals(uri.scheme, ignoreCase = true) ||
            !"www.vendor.example".equals(uri.host, ignoreCase = true)) {
            return null
        }
        return NetUtils.cookies?.joinToString("; ")
    }

    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long) {
        when (kind) {
            0 -> {
                val me = owner as AufmassWebFragment
                Log.d(me.logTag, "download listener requested: $url, $contentDisposition, $mimeType")
                val requestRemote = DownloadManager.Request(Uri.parse(url))
                requestRemote.allowScanningByMediaScanner()
                cookieHeaderFor(url)?.let { requestRemote.addRequestHeader("Cookie", it) }
                requestRemote.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file name is taken from the Content-Disposition header, the MIME type and
                // the URL.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                requestRemote.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                // The fragment reaches the system service through its activity, and
                // requireActivity throws if the fragment is detached.
                val downloadManager = me.requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(requestRemote)
                Log.d(me.logTag, "download listener end")
            }
            else -> {
                val me = owner as PartnerbereichActivity
                Log.d(me.logTag, "download listener requested: $url, $contentDisposition, $mimeType")
                val requestRemote = DownloadManager.Request(Uri.parse(url))
                requestRemote.allowScanningByMediaScanner()
                cookieHeaderFor(url)?.let { requestRemote.addRequestHeader("Cookie", it) }
                requestRemote.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                requestRemote.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val downloadManager = me.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(requestRemote)
                Log.d(me.logTag, "download listener end")
            }
        }
    }
}
