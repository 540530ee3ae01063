/*
 * On every list change it picks the entry at newsEntryPos, turns its Firebase key into a file name
 * in the news folder and loads that file. A position past the end leaves the page as it was.
 */
package observer

import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.Observer
import app.ui.NewsDetailFragment
import de.raltelix.hsk.R
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.NewsEntry
import java.io.File

/**
 * Shows the news entry at the fragment's newsEntryPos in its WebView, from the synced page file.
 */
class NewsPageObserver(private val view: View, private val fragment: NewsDetailFragment) :
    Observer<List<NewsEntry>> {
    override fun onChanged(news: List<NewsEntry>) {
        val entry = news.getOrNull(fragment.newsEntryPos) ?: return
        // A key news_x reads file x; a key without that prefix is used unchanged.
        val pageFile = File(MainConfig.newsStorageDirectory, entry.key_firebase.removePrefix("news_"))
        Log.d(fragment.logTag, "showing news page ${pageFile.name}")
        view.findViewById<WebView>(R.id.webview).loadUrl("file://" + pageFile.absolutePath)
    }
}
