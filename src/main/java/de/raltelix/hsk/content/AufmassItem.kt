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
     * Sorts by aufmassid descending, e.g. 7 against 3 gives -1, so 7 comes first. An item with
     * auftragsdaten sorts before one without.
     */
    override fun compareTo(other: AufmassItem): Int {
        var ret = 1

        if (auftragsdaten != null) {
            if (other.auftragsdaten != null) {
                if (auftragsdaten.aufmassid >= other.auftragsdaten.aufmassid) {
                    ret = if (auftragsdaten.aufmassid > other.auftragsdaten.aufmassid) {
                        -1
                    } else {
                        0
                    }
                }
            } else {
                ret = -1
            }
        }

        return ret
    }
}
