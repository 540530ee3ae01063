/*
 * Lists news entries in a RecyclerView whose items report clicks to the hosting activity. onAttach
 * takes the host as the click listener, and onCreateView passes that listener to the adapter. News
 * from the activity-scoped NewsViewModel reaches the list through a ListenerBinder observer tied
 * to the view lifecycle. onDetach drops the listener again.
 */
package de.raltelix.hsk

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui.ListenerBinder
import app.ui.NewsAdapter
import app.viewmodel.NewsViewModel
import de.raltelix.hsk.content.NewsEntry

/**
 * A fragment representing a list of News.
 *
 *
 * Activities containing this fragment MUST implement the
 * [NewsListClickListener] interface.
 */
class NewsListFragment : Fragment() {
    val logTag: String = NewsListFragment::class.java.simpleName

    /**
     * stores a reference of the hosting activity's click listener.
     * It is set in [.onAttach]
     * and reset in [.onDetach].
     */
    private var clickListener: NewsListClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(logTag, "onAttach")
        // A host without the interface fails right here, so the adapter built later in
        // onCreateView receives a non-null listener.
        if (context is NewsListClickListener) {
            clickListener = context
        } else {
            throw RuntimeException(
                "$context must implement NewsListClickListener"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        Log.d(logTag, "NewsListFragment: onCreateView")
        val recyclerView =
            inflater.inflate(R.layout.news_list, container, false) as RecyclerView

        // Set the adapter
        val adapter = NewsAdapter(
           clickListener
        )

        recyclerView.adapter = adapter

        // The ViewModel is keyed to the activity, so all fragments of that activity share one
        // NewsViewModel, and its data outlives this fragment's view.
        val model: NewsViewModel = ViewModelProvider(activity!!)[NewsViewModel::class.java]

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view leaves no observers bound to the old RecyclerView.
        model.news.observe(
            viewLifecycleOwner, ListenerBinder(recyclerView, adapter, this@NewsListFragment)
        )

        return recyclerView
    }

    override fun onDetach() {
        super.onDetach()
        clickListener = null
    }

    interface NewsListClickListener {
        fun onNewsEntryClick(newsEntry: NewsEntry)
    }
}
