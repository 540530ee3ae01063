/*
 * The same listener object is added in onActive and removed in onInactive, which lets Firebase
 * find it again. A null reference means the LiveData never emits.
 */
package viewmodel

import androidx.lifecycle.LiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

/**
 * The snapshots of a Firebase node; the node is listened to only while the LiveData is active.
 */
class ReferenceLiveData(private val reference: DatabaseReference?) : LiveData<DataSnapshot>() {

    private val listener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Firebase delivers on the main thread, where setting value directly is allowed.
            value = snapshot
        }

        // Errors are dropped; observers keep the last snapshot.
        override fun onCancelled(error: DatabaseError) {}
    }

    override fun onActive() {
        reference?.addValueEventListener(listener)
    }

    override fun onInactive() {
        reference?.removeEventListener(listener)
    }
}
