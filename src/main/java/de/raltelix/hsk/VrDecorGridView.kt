package de.raltelix.hsk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class VrDecorGridView(context: Context, attrs: AttributeSet) : GridView(context, attrs) {

    var mHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Use the spec's width when exact or when the entry size exceeds the limit, else the entry size
        val inc: Int = resources.getDimensionPixelSize(R.dimen.grip_view_entry_size)
        val numColumns: Int = View.MeasureSpec.getMode(widthMeasureSpec)
        val columnWidth: Int = View.MeasureSpec.getSize(widthMeasureSpec)

        val position: Boolean = when (numColumns) {
            MeasureSpec.AT_MOST -> inc > columnWidth
            MeasureSpec.EXACTLY -> true
            else -> false
        }
        val width = if (position) columnWidth else inc

        setMeasuredDimension(width, mHeight)
    }

}
