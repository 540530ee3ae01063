/*
 * A null list becomes an empty one, so the adapter never holds null. The whole list is swapped and
 * redrawn, and the adapter is logged just before the refresh.
 */
package app.ui

import android.util.Log
import de.raltelix.hsk.NewsListFragment
import de.raltelix.hsk.content.NewsEntry

/**
 * Replaces the news items in NewsListFragment's adapter, run from a post on its RecyclerView.
 */
class NewsListUpdateRunnable(
    private val adapter: NewsAdapter,
    private val items: List<NewsEntry>?,
    private val fragment: NewsListFragment
) : Runnable {
    override fun run() {
        adapter.items = items ?: emptyList()
        Log.i(fragment.logTag, "before notifyChange: $adapter")
        adapter.notifyDataSetChanged()
    }
}
