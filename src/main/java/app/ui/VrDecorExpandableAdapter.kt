/*
 * Backs an expandable list whose groups are the decor series headers in VrContent, with one child
 * per group: a grid of that series' decor entries. Each child view gets a new VrDecorGridAdapter
 * and a SelectionClickListener that carries this adapter and the series name, so a grid click can
 * reach `sceneEntryName` and `sceneEntryKey`. The grid sits inside a list, so `getChildView`
 * measures every grid item and stores the summed row heights plus spacing in the grid's `mHeight`.
 * Group titles come from `mDecorSeriesHeaders`, while grid entries come from
 * `getDecorEntries(context)`.
 */
package app.ui

import android.content.Context
import android.graphics.Point
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.cardview.widget.CardView
import de.raltelix.hsk.R
import de.raltelix.hsk.VrDecorGridView
import de.raltelix.hsk.VrMainActivity
import de.raltelix.hsk.content.VrContent

/**
 *  ExpandableListAdapter for the VrDecorExpandableListView
 */
class VrDecorExpandableAdapter(val sceneEntryName: String, val sceneEntryKey: String, val context: Context) : BaseExpandableListAdapter()
{
    private val logTag = VrDecorExpandableAdapter::class.simpleName
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    @Suppress("UNUSED_PARAMETER")
    override fun getChild(groupPosition: Int, childPosition: Int): Int
    {
        val decorName = VrContent.mDecorSeriesHeaders[groupPosition]
        val vrEntries = VrContent.mDecorBySerie[decorName]
        return vrEntries!!.size
    }

    @Suppress("UNUSED_PARAMETER")
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Each group has one child, the grid that holds all of the series' entries.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }

    override fun getChildView(groupPosition: Int,
                              childPosition: Int,
                              isLastChild: Boolean,
                              convertView: View?,
                              parent: ViewGroup): View?
    {
        Log.d(logTag, "getChildView")
        val view = convertView ?: inflater.inflate(R.layout.vr_decor_grid_view, null)
        val gridView: VrDecorGridView = view!!.findViewById(R.id.GridView_toolbar)
        val vrEntries = VrContent.getDecorEntries(context)[VrContent.mDecorSeriesHeaders[groupPosition]] ?: throw IllegalStateException("Could not get DecorEntryList")
        val gridAdapter = VrDecorGridAdapter(context, vrEntries)
        gridView.setAdapter(gridAdapter)
        // The listener gets the same series name used to fetch `vrEntries`, so a clicked position
        // indexes the same list.
        gridView.setOnItemClickListener(SelectionClickListener(this, VrContent.mDecorSeriesHeaders[groupPosition]))
        gridView.isLongClickable = false

        val spacing = gridView.verticalSpacing

        // refresh gridView
        Log.d(logTag, "refreshGridView: $gridView")
        // The grid must be hosted in a VrMainActivity, or this cast throws.
        val vrContext = gridView.context as VrMainActivity

        val gridViewEntrySize = vrContext.resources.getDimensionPixelSize(R.dimen.grip_view_entry_size)
        val gridViewHorizontalSpacing = vrContext.resources.getDimensionPixelSize(R.dimen.grip_view_horizontal_spacing)

        // determine number of collumns
        val columns: Int
        if (vrContext.hasVrViewContainer)
        {
            columns = 2
            Log.d(logTag, "refreshGridView: on tablet: 2 columns")
        }
        else
        {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x - gridViewHorizontalSpacing * 2
            // Example: a width of 1080 with spacing 16 and entry size 300 gives 1080 - 32 = 1048,
            // and 1048 / 316 = 3 columns.
            val n = width / (gridViewEntrySize + gridViewHorizontalSpacing)
            Log.d(logTag, "refreshGridView: on mobile: $n columns")
            // Screens too narrow for two entries still get 2 columns.
            columns = if (n <= 1) 2 else n
        }

        // fill gridView rows
        val numItems = gridAdapter.count
        var totalHeight = 0
        var rowHeight = 0
        var numRows = 0
        if (numItems > 0)
        {
            var itemCount = 0
            var colIndex = 0
            do {

                // create itemView
                val item = gridAdapter.getView(itemCount, null, gridView) as CardView
                // Measuring with 0, 0 passes UNSPECIFIED specs, so the card reports its natural
                // height.
                item.measure(0, 0)
                val itemHeight = item.measuredHeight

                // complete row before adding new row
                if (colIndex >= columns)
                {
                    numRows++
                    totalHeight += rowHeight
                    rowHeight = 0
                    colIndex = 0
                }

                // up-size row  Hight to just fit this itemView
                if (rowHeight < itemHeight)
                {
                    rowHeight = itemHeight
                }

                // increment column index
                if (colIndex < columns)
                {
                    colIndex++
                }

                // continue until all children are added
                itemCount++
            } while (itemCount < numItems)
        }

        // add extra row for incomplete row
        if (rowHeight >= 0)
        {
            ++numRows
            totalHeight = totalHeight + rowHeight
        }

        // set gridView height
        totalHeight = totalHeight + numRows * spacing
        gridView.mHeight = totalHeight

        return view
    }

    override fun getGroup(groupPosition: Int): Any {
        return VrContent.mDecorSeriesHeaders[groupPosition]
    }

    override fun getGroupCount(): Int {
        return VrContent.mDecorSeriesHeaders.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Ids are plain positions, which is why `hasStableIds` returns false.
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View?
    {
        val view = convertView ?: inflater.inflate(R.layout.vr_decor_expandablelist_group, null)

        val decorGroupName = getGroup(groupPosition) as String
        view.findViewById<TextView>(R.id.group_title).text = decorGroupName

        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
