package app.ui

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import de.raltelix.hsk.R
import java.util.Calendar

/**
 * Simple Fragment for choosing the time (hour and minute) of a Aufmass.
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * The 12- or 24-hour layout follows the device setting.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current time as the default values for the picker
        val c = Calendar.getInstance()
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(activity, this, hour, minute, DateFormat.is24HourFormat(activity))
    }

    /**
     * Like the date picker, this requires AufmassAddFragment as the parent. The hour is always
     * written in 24-hour form, so a picked 9:05 PM becomes "21:05".
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        val aufmassAddFragment = parentFragment as AufmassAddFragment
        val timeText = aufmassAddFragment.activity!!.findViewById<TextView>(R.id.time_display)
        timeText.setText(String.format("%02d:%02d", hourOfDay, minute), TextView.BufferType.NORMAL)
    }
}
