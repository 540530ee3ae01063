/*
 * Opens a date picker preset to today and writes the chosen date as day.month.year into the date
 * field of the parent AufmassAddFragment's activity. The fragment must be shown as a child of an
 * AufmassAddFragment, because onDateSet casts its parent to that type.
 */
package app.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import de.raltelix.hsk.R
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        val aufmassAddFragment = parentFragment as AufmassAddFragment
        val dateText = aufmassAddFragment.activity!!.findViewById<TextView>(R.id.date_display)
        // Calendar months start at 0, so month 0 and day 7 become "07.01." followed by the year.
        dateText.setText(String.format("%02d.%02d.%d", day, (month + 1), year), TextView.BufferType.NORMAL)
    }
}
