/*
 * Shows the news list from NewsViewModel and opens a selected entry either in a detail pane or in
 * a separate activity. The layout decides which: when it contains news_detail_container, the
 * detail fragment goes into that pane; otherwise NewsDetailMobilesActivity is started. The chosen
 * position travels everywhere under the key "newsEntryPOS", and it is also saved across
 * recreation.
 */
package de.raltelix.hsk

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu

import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.viewmodel.NewsViewModel

import app.ui.BaseActivity
import app.ui.ListenerBinder
import app.ui.NewsAdapter
import app.ui.NewsDetailFragment

import de.raltelix.hsk.content.NewsEntry

import kotlinx.android.synthetic.main.news_activity.*

class NewsActivity : BaseActivity(), NewsListFragment.NewsListClickListener {
    @JvmField val tag = NewsActivity::class.simpleName
    // Position of the selected entry in the view model's news list.
    @JvmField var selectedNewsIndex = INITIAL_POSITION

    override fun onNewsEntryClick(newsEntry: NewsEntry) {
        Log.d(tag, "newsItemClicked")
        val model = ViewModelProvider(this).get(NewsViewModel::class.java)
        // Gets the position from the view model's current list, so it matches the list the detail
        // view reads by index.
        selectedNewsIndex = model.news.value!!.indexOf(newsEntry)

        if (news_detail_container != null) {
            showNewsDetail(selectedNewsIndex)
        } else {
            val intent = Intent(this, NewsDetailMobilesActivity::class.java)
            intent.putExtra("newsEntryPOS", selectedNewsIndex)
            startActivity(intent)
        }
    }

    // Replaces any earlier detail fragment in the pane; commitNow applies the change before
    // returning.
    private fun showNewsDetail(newsEntryPOS: Int) {
        Log.d(tag, "startNewsDetailFragment")
        val detailFragment = NewsDetailFragment()

        val arguments = Bundle()
        arguments.putInt("newsEntryPOS", newsEntryPOS)
        detailFragment.arguments = arguments

        supportFragmentManager.beginTransaction()
            .replace(R.id.news_detail_container, detailFragment, "newsDetailFragment")
            .commitNow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.news_activity);
        setSupportActionBar(toolbar)
        toolbar.setTitle(title)
        val ab: ActionBar? = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)

        savedInstanceState?.apply {
            // getInt returns 0 when the key is missing, the same value as INITIAL_POSITION.
            selectedNewsIndex = getInt("newsEntryPOS")
        }

        if (news_detail_container != null) {
            // In the two-pane layout, the detail for the selected entry is shown at once; on a
            // first start, that is entry 0.
            showNewsDetail(selectedNewsIndex)
        }

        val recyclerView: RecyclerView = findViewById(R.id.newnews_list)
        val newsAdapter = NewsAdapter(this)
        recyclerView.adapter = newsAdapter

        // The activity-scoped view model keeps the same news list across recreation; its updates
        // reach the adapter through ListenerBinder, scoped to this activity's lifecycle.
        val model = ViewModelProvider(this).get(NewsViewModel::class.java)
        model.news.observe(this, ListenerBinder(recyclerView, newsAdapter, this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("newsEntryPOS", selectedNewsIndex)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val INITIAL_POSITION = 0
    }
}
