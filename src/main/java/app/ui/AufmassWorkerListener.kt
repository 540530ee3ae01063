/*
 * Every change rebuilds all sections in filterNames order and uses names[0] as the child name, so
 * section i always matches filterNames[i]. The selection is carried over by index. Without a
 * sectionAdapter the snapshot is dropped.
 */
package app.ui

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import de.raltelix.hsk.AufmassSelectionActivity
import de.raltelix.hsk.content.filterNames

/**
 * Listens to the worker node (aufmass/<debitor>/worker/<uid>) and fills the status sections:
 * each section gets the keys stored under the child named by its status.
 */
class AufmassWorkerListener(private val activity: AufmassSelectionActivity) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val adapter = activity.sectionAdapter ?: return
        // A status child missing from the snapshot yields an empty entry list, not a missing
        // section.
        adapter.items = filterNames.mapIndexed { index, names ->
            FilterItem(snapshot.child(names[0]).children.mapNotNull { it.key }, index == adapter.currentSelectedIndex)
        }
        adapter.notifyDataSetChanged()
    }

    override fun onCancelled(error: DatabaseError) {
        // Only logs; the sections keep their last items.
        Log.d(activity.tag, "worker listener cancelled: ${error.message}")
    }
}
