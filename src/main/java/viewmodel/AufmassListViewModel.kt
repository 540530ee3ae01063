/*
 * reference starts null until a user sets it; tag is a Lazy, so callers read tag.value.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import com.google.firebase.database.DatabaseReference

/**
 * Keeps the Firebase node of the user's Aufmass documents across configuration changes.
 */
class AufmassListViewModel : ViewModel() {
    var reference: DatabaseReference? = null

    @JvmField
    val tag = lazy { AufmassListViewModel::class.java.simpleName }
}
