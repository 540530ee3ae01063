/*
 * Shows the signed-in user's aufmass entries in a searchable RecyclerView whose adapter,
 * AufmassListAdapter, also does the filtering. onCreate takes the activity-shared
 * AufmassListViewModel, the Firebase user id and the debitor number, and onCreateView builds the
 * adapter from those values. Each change or submit of the search text goes to the adapter's
 * filter. The view model's database reference feeds a ReferenceLiveData, which is mapped to a
 * snapshot list and then through an ActivityCallback on the view model. That result is observed
 * for the view's lifetime by an ActivityCallback on this fragment. The filtered list's name and
 * index pass through the saved-state bundle or the arguments.
 */
package app.ui

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.ActivityCallback
import com.google.firebase.database.FirebaseDatabase
import de.raltelix.hsk.R
import de.raltelix.hsk.content.UserContent
import mapping.SnapshotListMapper
import search.SearchableHost
import util.findActivity
import viewmodel.AufmassListViewModel
import viewmodel.ReferenceLiveData

class AufmassDocumentListFragment : Fragment() {

    lateinit var mAdapter: AufmassListAdapter
    lateinit var queryListener: SearchView.OnQueryTextListener
    lateinit var layoutManager: LinearLayoutManager
    lateinit var mViewModel: AufmassListViewModel

    @JvmField val logTag = AufmassDocumentListFragment::class.java.simpleName

    private var firebaseUserId = ""
    private var debitorNr = ""

    private var filteredListName: String = ""
    /**
     * Stays -1 only when no bundle reaches restoreState; a bundle without the index key gives 0
     * through getInt.
     */
    @JvmField var filteredListIndex: Int = -1
    /**
     * Read from the "gotoAufmassKey" entry, or empty when that entry is absent;
     * onSaveInstanceState does not write it back.
     */
    @JvmField var gotoAufmassKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the view model to the activity lets the view model and its reference outlive
        // this fragment's view and be shared with the activity's other fragments.
        mViewModel = ViewModelProvider(requireActivity()).get(AufmassListViewModel::class.java)

        firebaseUserId = UserContent.currentFirebaseUserId ?: ""

        // The !! throws if no current user is available, so this fragment requires a signed-in
        // user.
        val itsMe = UserContent.getCurrentUser(requireActivity())!!

        debitorNr = itsMe.debitornr

        // A saved state takes priority over the arguments, so values restored after recreation win
        // over the values first passed in.
        restoreState(savedInstanceState ?: arguments)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        Log.d(logTag, "onCreateView")

        // Runs again with the same bundle, so the fields are re-read and the toolbar is retitled
        // each time the view is rebuilt.
        restoreState(savedInstanceState ?: arguments)

        val view = inflater.inflate(R.layout.aufmass_document_list, container, false)

        // The !! means the fragment must be placed in a parent container.
        val searchManager = container!!.context.getSystemService(Context.SEARCH_SERVICE) as SearchManager

        val searchView = view.findViewById<SearchView>(R.id.aufmass_search)

        // Uses the host's own searchable component when it implements SearchableHost; otherwise
        // uses the component of the activity found from the context, which may be null.
        val searchComponent = if (container.context is SearchableHost) {
            (container.context as SearchableHost).getSearchComponent()
        } else {
            (container.context).findActivity()?.componentName
        }

        searchView.setSearchableInfo(searchManager.getSearchableInfo(searchComponent))
        searchView.maxWidth = Int.MAX_VALUE
        searchView.minimumWidth = 200

        val filteredList = view.findViewById<RecyclerView>(R.id.aufmass_filtered_list)


        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        filteredList.layoutManager = layoutManager

        mAdapter = AufmassListAdapter(activity as AppCompatActivity, firebaseUserId, debitorNr)
        filteredList.adapter = mAdapter

        queryListener = object : SearchView.OnQueryTextListener {

            // Fires when a new character added to or removed from the query string.
            override fun onQueryTextChange(query: String) : Boolean {
                Log.d(logTag, "onQueryTextChange: query: " + query)
                // Builds a new filter object on every keystroke; returning false leaves
                // SearchView's default handling in place.
                mAdapter.AufmassFilter().filter(query)
                return false
            }

            // Fires when the user submits the query string.
            override fun onQueryTextSubmit(query: String) : Boolean {
                Log.d(logTag, "onQueryTextSubmit: query: " + query)
                mAdapter.AufmassFilter().filter(query)
                return false
            }

        }

        searchView.setOnQueryTextListener(queryListener)

        // Point the view model at the current user's aufmass node once.
        if (mViewModel.reference == null) {
            if (UserContent.currentUser != null) {
                // The path uses UserContent.currentUser's debitornr, not the debitorNr field. If
                // no user is set, the reference stays null and the live data below receives null.
                mViewModel.reference = FirebaseDatabase.getInstance().getReference("aufmass/" + UserContent.currentUser!!.debitornr)
            }
        }

        // A new LiveData chain is built on every view creation; observing with viewLifecycleOwner
        // drops the observer when the view is destroyed.
        val firebaseLiveData: ReferenceLiveData = ReferenceLiveData(mViewModel.reference)
        val mappedToSnapshotList = Transformations.map(firebaseLiveData, SnapshotListMapper.INSTANCE)
        val mappedToMessageList = Transformations.map(mappedToSnapshotList, ActivityCallback(mViewModel))
        mappedToMessageList.observe(viewLifecycleOwner, ActivityCallback(this))

        return view
    }  // onCreateView


    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the keys read in restoreState.
        val fliName = "filteredAufmassListName"
        val fliIndex = "filteredAufmassListIndex"
        outState.putInt(fliIndex, filteredListIndex)
        outState.putString(fliName, filteredListName)
    }  // onSaveInstanceState


    private fun restoreState(savedInstance: Bundle?) {
        if (savedInstance != null) {
            val fliName = "filteredAufmassListName"
            val fliIndex = "filteredAufmassListIndex"
            // Any bundle passed here must hold filteredAufmassListName, or the !! throws.
            filteredListName = savedInstance.getString(fliName)!!
            filteredListIndex = savedInstance.getInt(fliIndex)
            gotoAufmassKey = savedInstance.getString("gotoAufmassKey", "")
            // The toolbar belongs to the host activity; if it is not found, the title is left
            // unchanged.
            val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
            toolbar?.title = "Auftragsdatenliste: " + filteredListName
        }
    }


}
