/*
 * Shows one status row per FilterItem, with a name from filterNames and an entry count, and opens
 * the document list fragment for a chosen index in the activity's list container. Callers assign
 * `items`. Every bound row stores its FilterItem as the view tag and uses the same ClickHandler,
 * which is built with this adapter. `startAufmassFilteredListFragment` reads
 * `currentSelectedIndex` and uses index 0 when it is null.
 */
package app.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.raltelix.hsk.AufmassSelectionActivity
import de.raltelix.hsk.R
import de.raltelix.hsk.content.filterNames

class AufmassStatusAdapter(val activity: AufmassSelectionActivity,
                           val firebaseUserId: String?,
                           val debitorId: String?,
                           val hasDocumentList: Boolean,
                           var currentSelectedIndex: Int?) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    val logTag = AufmassStatusAdapter::class.simpleName
    var items : List<FilterItem> = emptyList()
    /**
     * One listener instance is created for the adapter and set on every row, so it cannot hold
     * per-row state.
     */
    val itemClickListener : View.OnClickListener = ClickHandler(this)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val viewHolder = holder as AufmassStatusViewHolder
        val listItem = items[position]
        var count = listItem.entries.size
        // The first row shows the entry counts of every item together, its own included once.
        if (position == 0) {count = items.sumOf { it.entries.size }}
        // The label comes from filterNames by position, not from the item. filterNames must list
        // its names in the same order as `items`, have at least `items.size` rows, and each row
        // needs an element at index 1.
        viewHolder.filteredListName.text = filterNames[position][1]
        viewHolder.filteredListCount.text = "$count"

        // Every row shares one listener, so this tag is the link from a clicked view back to its
        // FilterItem.
        viewHolder.itemView.tag = listItem
        // The selection highlight is copied from the item only at bind time, so a change to
        // `isSelected` shows only after the row is rebound.
        viewHolder.itemView.isSelected = listItem.isSelected
        // set click listener
        viewHolder.itemView.setOnClickListener(itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.aufmass_status_list_item, parent, false)
        return AufmassStatusViewHolder(view)
    }

    override fun getItemCount(): Int
    {
        return items.size
    }

    /**
     * Shows the filtered Aufmass list for the selected index in the list container
     */
    fun startAufmassFilteredListFragment(gotoAufmassKey : String?)
    {
        val aufmassFilteredListFragment = AufmassDocumentListFragment()
        val bundle = Bundle()

        Log.d(logTag, "startAufmassFilteredListFragment(): debitorId: $debitorId, firebaseUserId: $firebaseUserId, currentSelectedIndex: $currentSelectedIndex")

        // A null index falls back to 0 here and in the name lookup below, so both arguments always
        // describe the same entry.
        bundle.putInt("filteredAufmassListIndex", currentSelectedIndex ?: 0)
        bundle.putString("filteredAufmassListName", filterNames[currentSelectedIndex ?: 0][1])
        // The key is left out entirely when null, so the fragment sees it as absent rather than as
        // a null value.
        if (gotoAufmassKey != null) {bundle.putString("gotoAufmassKey", gotoAufmassKey)}
        aufmassFilteredListFragment.arguments = bundle

        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Replacing removes whatever fragment the container held. The tag lets the fragment be
        // found again by name.
        fragmentTransaction.replace(R.id.aufmass_document_list_container, aufmassFilteredListFragment, "aufmassFilteredListFragment")
        // `commit` only schedules the transaction, so the fragment is not attached yet when this
        // method returns.
        fragmentTransaction.commit()
        Log.d(logTag, "startAufmassFilteredListFragment: set active filteredList: $currentSelectedIndex")
    }
}
