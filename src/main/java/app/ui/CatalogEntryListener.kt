/*
 * Callback through which a chosen catalog entry is reported to a listener.
 */
package app.ui

import de.raltelix.hsk.content.CatalogEntry

interface CatalogEntryListener
{
    fun onEntrySelected(entry: CatalogEntry)
}
