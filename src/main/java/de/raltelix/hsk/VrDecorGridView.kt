/*
 * Grid view that takes its width from a fixed entry dimension and the width spec, and its height
 * from mHeight, ignoring the height spec.
 */
package de.raltelix.hsk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class VrDecorGridView(context: Context, attrs: AttributeSet) : GridView(context, attrs) {

    /**
     * Measured height in pixels. It stays 0 unless a caller sets it before measuring.
     */
    var mHeight: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Use the spec's width when exact or when the entry size exceeds the limit, else the entry size
        val entrySize: Int = resources.getDimensionPixelSize(R.dimen.grip_view_entry_size)
        val widthMode: Int = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize: Int = View.MeasureSpec.getSize(widthMeasureSpec)

        val useSpecWidth: Boolean = when (widthMode) {
            MeasureSpec.AT_MOST -> entrySize > widthSize
            MeasureSpec.EXACTLY -> true
            else -> false
        }
        // Example: with entrySize 200 and an AT_MOST limit of 300, the width is 200; with a limit
        // of 150 it is 150. UNSPECIFIED gives 200, and EXACTLY gives the spec width.
        val width = if (useSpecWidth) widthSize else entrySize

        setMeasuredDimension(width, mHeight)
    }

}
