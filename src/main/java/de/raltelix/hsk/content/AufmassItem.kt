package de.raltelix.hsk.content

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class AufmassItem(
    var itemKey: String = "",
    val auftragsdaten: Auftragsdaten? = null,
    val lastGaeSync: Long = 0L,
    val lastGaeSync_mirror: Long = 0L,
    val lastUserGaeSync: String = "",
    val aufmassdaten: Any? = null,
    val currentDocId: String = ""
) : Serializable, Comparable<AufmassItem> {
    /**
     * Sorts by aufmassid descending, e.g. 7 against 3 gives -1, so 7 comes first. Numeric ids
     * compare as numbers, so 10 comes before 9; other ids compare as text. An item with
     * auftragsdaten sorts before one without; two without are equal.
     */
    override fun compareTo(other: AufmassItem): Int {
        var ret = 1

        if (auftragsdaten != null) {
            if (other.auftragsdaten != null) {
                val order = compareValuesBy(auftragsdaten.aufmassid, other.auftragsdaten.aufmassid, { it.toLongOrNull() }, { it })
                if (order >= 0) {
                    ret = if (order > 0) {
                        -1
                    } else {
                        0
                    }
                }
            } else {
                ret = -1
            }
        } else if (other.auftragsdaten == null) {
            ret = 0
        }

        return ret
    }
}
