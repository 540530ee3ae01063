/*
 * Lists the VR scene entries from VrContent in a RecyclerView. The hosting context must implement
 * VrEntryListListener, which receives the selected rows.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import de.raltelix.hsk.R
import de.raltelix.hsk.content.VrContent

class VrEntryListFragment: Fragment() {
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.vr_entry_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.recycler_view)
        // A host that does not implement the interface fails here with a RuntimeException when the
        // view is created, rather than later when taps are silently ignored.
        val listener: VrEntryListListener? = context as? VrEntryListListener
        if (listener == null) {
            throw RuntimeException(context.toString() + " must implement VrEntryListListener")
        }
        recyclerView.adapter = VrEntryAdapter(
            VrContent.getVrSceneEntries(context!!),
            listener
        )
    }
}
