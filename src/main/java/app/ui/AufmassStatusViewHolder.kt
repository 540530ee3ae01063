/*
 * Holds a status row's name and count text views, looked up once at creation so binding never
 * searches the layout again.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.raltelix.hsk.R

class AufmassStatusViewHolder(view: View) : RecyclerView.ViewHolder(view)
{
    val filteredListName : TextView = itemView.findViewById(R.id.id_filtered_list_name)
    val filteredListCount : TextView = itemView.findViewById(R.id.id_filtered_list_count)
}
