/*
 * A null timestamp shows a dash. Otherwise the time is formatted as day.month.year with 24-hour
 * time, in the device's default time zone.
 */
package de.raltelix.hsk

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the time of the last Firebase sync as the toolbar subtitle of AufmassSelectionActivity.
 */
class LastSyncRunnable(private val timestamp: Long?, private val activity: AufmassSelectionActivity) : Runnable {

    override fun run() {
        val time = timestamp?.let { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(it)) } ?: "-"
        activity.supportActionBar?.subtitle = "Letzte Synchronisation: $time"
    }
}
