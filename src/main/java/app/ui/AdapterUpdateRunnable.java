/*
 * Swaps a new news list into the adapter and redraws it, running from the RecyclerView's queue
 * after a LiveData change. The adapter, list, news screen and view are fixed at construction, but
 * run reads the screen's selectedNewsIndex only when it executes.
 */
package app.ui;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import de.raltelix.hsk.NewsActivity;

import java.util.List;

import kotlin.collections.EmptyList;

public final class AdapterUpdateRunnable implements Runnable {
    public final NewsAdapter adapter;
    public final List items;
    public final NewsActivity activity;
    public final RecyclerView recyclerView;

    public AdapterUpdateRunnable(NewsAdapter newsAdapter, List list, NewsActivity newsActivity, RecyclerView recyclerView) {
        this.adapter = newsAdapter;
        this.items = list;
        this.activity = newsActivity;
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run() {
        NewsAdapter newsAdapter = this.adapter;
        NewsActivity newsActivity = this.activity;
        RecyclerView recyclerView = this.recyclerView;
        List list = this.items;
        // A null list becomes an empty list, so the adapter never holds null.
        if (list == null) {
            list = EmptyList.INSTANCE;
        }
        newsAdapter.items = list;
        Log.i(newsActivity.tag, "before notifyChange: " + newsAdapter);
        newsAdapter.notifyDataSetChanged();
        // Scrolling after notifyDataSetChanged resolves the saved index against the new list.
        recyclerView.scrollToPosition(newsActivity.selectedNewsIndex);
    }
}
