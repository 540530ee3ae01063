/*
 * Swapping a and b in compareTo gives descending order; equal sortpoints compare as 0.
 */
package catalog

import de.raltelix.hsk.content.CatalogEntry

/**
 * Orders catalogue entries by sortpoints, highest first.
 */
class CatalogEntryComparator : Comparator<CatalogEntry> {
    override fun compare(a: CatalogEntry, b: CatalogEntry): Int = b.sortpoints.compareTo(a.sortpoints)
}
