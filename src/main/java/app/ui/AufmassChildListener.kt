/*
 * Relays child events from the database list that AufmassFragment observes back to that fragment.
 * Only children whose key contains the fragment's documentId are handled. An added or changed
 * child is read into an AufmassItem and passed to AufmassFragment.handleAufmassItem. A removed
 * child reports the item as unavailable to the fragment's listener. Moves and cancellations are
 * only logged.
 */
package app.ui

import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import de.raltelix.hsk.content.AufmassItem

class AufmassChildListener(val fragment: AufmassFragment) : ChildEventListener {

    override fun onChildRemoved(snapshot: DataSnapshot) {
        // Matching is by substring, so any child key that includes documentId counts; while
        // documentId is null every event is ignored.
        if (snapshot.key != null && fragment.documentId != null && snapshot.key!!.contains(fragment.documentId!!)) {
            Log.d(fragment.logTag, "childRemoved event")
            fragment.listener?.onAufmassUnavailable()
        }
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        if (snapshot.key != null && fragment.documentId != null && snapshot.key!!.contains(fragment.documentId!!)) {
            Log.d(fragment.logTag, "childChanged event")
            // A child that cannot be read into an item comes through as null, which
            // handleAufmassItem reports as unavailable.
            val newAufmassItem:AufmassItem? = snapshot.getValue(AufmassItem::class.java)
            AufmassFragment.handleAufmassItem(fragment, newAufmassItem)
        }
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        Log.d(fragment.logTag, "onChildMoved event (Not handled here)")
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        if (snapshot.key != null && fragment.documentId != null && snapshot.key!!.contains(fragment.documentId!!)) {
            Log.d(fragment.logTag, "childAdded event")
            val newAufmassItem:AufmassItem? = snapshot.getValue(AufmassItem::class.java)
            AufmassFragment.handleAufmassItem(fragment, newAufmassItem)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        Log.d(fragment.logTag, "onCancelled event (Not handled here)")
    }

}
