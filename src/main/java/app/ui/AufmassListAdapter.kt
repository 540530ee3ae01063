/*
 * Shows measurement entries (AufmassItem) as RecyclerView rows and narrows them with a text
 * filter. allItems holds the full set and items the rows on screen; AufmassFilter builds a new
 * list from allItems and publishResults swaps it into items and redraws. Until items is assigned
 * or a filter has run, the list shows no rows. A tap on a row goes to one shared ClickHandler,
 * which gets the row's item from the row view's tag.
 */
package app.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import de.raltelix.hsk.R
import de.raltelix.hsk.content.AufmassItem
import de.raltelix.hsk.content.MainConfig
import de.raltelix.hsk.content.aufmassStates
import de.raltelix.hsk.content.countryKeyToCountryName
import de.raltelix.hsk.content.customerTitleKeyToSexName
import java.util.Locale

class AufmassListAdapter(private val activity: AppCompatActivity, firebaseUserId: String, val debitorId: String):
    RecyclerView.Adapter<AufmassListAdapter.AufmassViewHolder>(), Filterable {

    val tag =  AufmassListAdapter::class.simpleName
    /**
     * Rows currently shown; getItemCount and onBindViewHolder read only this list, and
     * publishResults replaces it as a whole.
     */
    var items: List<AufmassItem> = emptyList()
    /**
     * Full unfiltered source that the filter reads; an empty query copies all of it into items.
     */
    var allItems:List<AufmassItem> = mutableListOf()

    override fun getItemCount(): Int {
        return items.size
    }
    override fun onBindViewHolder(holder: AufmassViewHolder, position: Int) {
        val item = items[position]
        holder.aufmassIdView.text = item.auftragsdaten?.aufmassid ?: ""
        // The status is trimmed before the lookup, so " 2" and "2" map alike; a missing or unknown
        // status gives null text and an empty state field.
        holder.stateView.text = aufmassStates[item.auftragsdaten?.status?.trim()]
        holder.workdateView.text = item.auftragsdaten?.workdate ?: ""
        holder.kommissionView.text = item.auftragsdaten?.customer_kommission ?: ""
        // A single space is the fallback when the title key is unknown, so the name line still
        // starts with a separator, e.g. "  Anna Meier".
        var sex = " "
        val customerTitle = item.auftragsdaten?.customer_title?.trim()
        if (customerTitleKeyToSexName.containsKey(customerTitle)) {
            sex = customerTitleKeyToSexName[customerTitle]!!
        }
        holder.completeNameView.text =
            "$sex ${item.auftragsdaten?.customer_firstname?.trim()} ${item.auftragsdaten?.customer_lastname?.trim()}"
        holder.companyView.text = item.auftragsdaten?.customer_companyname ?: ""
        // Both branches set visibility because holders are recycled; a row left GONE by an earlier
        // item would otherwise stay hidden.
        if(!item.auftragsdaten?.customer_street.isNullOrEmpty()) {
            holder.addressView.visibility = View.VISIBLE
            holder.addressView.text = item.auftragsdaten?.customer_street
        } else {
            holder.addressView.visibility = View.GONE
        }
        // Either the zip code or the city is enough to show the city line.
        if(!item.auftragsdaten?.customer_zipcode.isNullOrEmpty() ||
            !item.auftragsdaten?.customer_city.isNullOrEmpty()) {
            holder.cityView.visibility = View.VISIBLE
            holder.cityView.text = activity.getString(R.string.tpl_aufmass_complete_city,
                item.auftragsdaten?.customer_zipcode, item.auftragsdaten?.customer_city)
        } else {
            holder.cityView.visibility = View.GONE
        }
        // Fallback label when the trimmed country key is absent from countryKeyToCountryName.
        var countryName = "Land unbekannt"
        val countryKey = item.auftragsdaten?.customer_country?.trim()
        if (countryKeyToCountryName.containsKey(countryKey)) {
            countryName = countryKeyToCountryName[countryKey]!!
        }
        holder.countryView.text = countryName
        val lastChangeDate = item.auftragsdaten?.lastChangeDate?.toLong()
        // Precondition: MainConfig.lastSyncTimestamp must hold a value before any row is bound.
        val lastSyncTS = MainConfig.lastSyncTimestamp.value!!
        // Shown only while offline and changed after the last sync, e.g. lastChangeDate 1500 >
        // lastSyncTS 1000. A null isConnected hides the icon because of the == false test.
        // INVISIBLE keeps the icon's space.
        holder.uploadPendingIcon.visibility =
            if(MainConfig.isConnected.value == false && lastChangeDate != null && lastChangeDate > lastSyncTS)
                View.VISIBLE else View.INVISIBLE
        // keep the full item object in the root view for the click listener
        holder.itemView.tag = item
        // One listener serves every row; it tells rows apart by the item in the tag.
        holder.itemView.setOnClickListener(clickListener)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AufmassViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.aufmass_document_list_item, parent, false)
        return AufmassViewHolder(view)
    }

    /**
     * Each call returns a new filter over the current allItems.
     */
    override fun getFilter(): Filter {
        return AufmassFilter()
    }

    inner class AufmassFilter : Filter() {
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            // Lower-cased with the same locale as the fields, so matching ignores case.
            val searchText = charSequence.toString().lowercase(Locale.getDefault())
            Log.d(tag, "performFiltering: searchText: $searchText")
            val filteredList: MutableList<AufmassItem> = mutableListOf()
            // An item matches when it has auftragsdaten and its first name, last name, city or
            // aufmassid contains the text, e.g. "berl" matches city "Berlin".
            filteredList.addAll(
                if (searchText.isEmpty()) {
                       allItems.toList()
                } else {
                      allItems.filter {
                          it.auftragsdaten != null &&
                              ( it.auftragsdaten.customer_firstname!!.lowercase(Locale.getDefault()).contains(searchText) ||
                                it.auftragsdaten.customer_lastname!!.lowercase(Locale.getDefault()).contains(searchText) ||
                                it.auftragsdaten.customer_city!!.lowercase(Locale.getDefault()).contains(searchText) ||
                                it.auftragsdaten.aufmassid!!.lowercase(Locale.getDefault()).contains(searchText))
                      }
                }
            )
            val filterResults = FilterResults()
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            Log.d(tag, "performFiltering: size: " + filterResults.count)
            return filterResults
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            Log.d(tag, "publishResults: query = " + charSequence + ", length = " + filterResults.count)
            // Filter delivers results on the main thread; notifyDataSetChanged rebinds every row
            // since no diff is computed.
            items = filterResults.values as List<AufmassItem>
            notifyDataSetChanged()
        }
    }
    private val clickListener = ClickHandler(this)
    /**
     * Views are looked up once per holder, so binding does not repeat findViewById.
     */
    class AufmassViewHolder(view: View)
        : RecyclerView.ViewHolder(view) {
        val aufmassIdView: TextView = itemView.findViewById(R.id.am_aufmassid)
        val workdateView: TextView = itemView.findViewById(R.id.aufmass_workdate)
        val completeNameView: TextView = itemView.findViewById(R.id.am_complete_name)
        val companyView: TextView = itemView.findViewById(R.id.am_company)
        val kommissionView: TextView = itemView.findViewById(R.id.am_kommission)
        val addressView: TextView = itemView.findViewById(R.id.am_address)
        val cityView: TextView = itemView.findViewById(R.id.am_complete_city)
        val countryView: TextView = itemView.findViewById(R.id.am_country)
        val stateView: TextView = itemView.findViewById(R.id.aufmass_state)
        val uploadPendingIcon: ImageView = itemView.findViewById(R.id.upload_pending_icon)
    }
}
