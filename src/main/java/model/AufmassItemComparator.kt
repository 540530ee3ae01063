/*
 * With swapped arguments, null sorts last: 2000, then 1000, then none. Non-numeric text counts as
 * none.
 */
package model

import de.raltelix.hsk.content.AufmassItem

/**
 * Orders Aufmass items by their last change, newest first; items without one come last.
 */
class AufmassItemComparator<T : AufmassItem> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(b.auftragsdaten?.lastChangeDate?.toLongOrNull(), a.auftragsdaten?.lastChangeDate?.toLongOrNull())
}
