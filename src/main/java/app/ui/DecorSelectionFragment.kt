/*
 * Shows the decor choices for one scene entry as an expandable list supplied by
 * VrDecorExpandableAdapter. Four values (series name, scene name, scene key and step) come from
 * the saved state when there is one and otherwise from the arguments. onSaveInstanceState writes
 * them back under the same keys. The adapter is built once per view creation from the scene name,
 * the scene key and the context.
 */
package app.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import de.raltelix.hsk.R

/**
 * A simple [Fragment] subclass.
 */
class DecorSelectionFragment : Fragment() {

    val TAG = this.javaClass.simpleName
    /**
     * Initialised empty, but arguments or a saved bundle without this key make it null, which
     * fails the non-null assertion in onCreateView.
     */
    var sceneEntryKey: String? = ""
    var sceneEntryName: String? = ""
    /**
     * Read with getInt, so a bundle without "step" gives 0.
     */
    var step = 0
    var decorSeriesName: String? = ""


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores the same four keys as onCreate and onCreateView.
        if (savedInstanceState != null) {
            decorSeriesName = savedInstanceState.getString("decorSeriesName")
            sceneEntryName = savedInstanceState.getString("sceneEntryName")
            sceneEntryKey = savedInstanceState.getString("sceneEntryKey")
            step = savedInstanceState.getInt("step")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            decorSeriesName = savedInstanceState.getString("decorSeriesName")
            sceneEntryName = savedInstanceState.getString("sceneEntryName")
            sceneEntryKey = savedInstanceState.getString("sceneEntryKey")
            step = savedInstanceState.getInt("step")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Saved state is preferred, and the arguments are read only on first creation. Without
        // either, the fields keep their current values.
        if(savedInstanceState != null) {
            decorSeriesName = savedInstanceState.getString("decorSeriesName")
            sceneEntryName = savedInstanceState.getString("sceneEntryName")
            sceneEntryKey = savedInstanceState.getString("sceneEntryKey")
            step = savedInstanceState.getInt("step")
        } else {
            arguments?.let {
                decorSeriesName = it.getString("decorSeriesName")
                sceneEntryName = it.getString("sceneEntryName")
                sceneEntryKey = it.getString("sceneEntryKey")
                step = it.getInt("step")
            }
        }
        // Inflate the layout for this fragment
        val layout = inflater.inflate(
            R.layout.vr_decor_selection,
            container, false
        ) as ExpandableListView
        Log.d(TAG, "onCreateView: $sceneEntryName, $sceneEntryKey, $context")
        // The scene name, the scene key and the context must all be non-null here, or this line
        // throws.
        val adapter = VrDecorExpandableAdapter(sceneEntryName!!, sceneEntryKey!!, context!!)
        layout.setAdapter(adapter)
        // Opens groups 0 and 1, so the adapter needs at least two groups.
        layout.expandGroup(0)
        layout.expandGroup(1)
        return layout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keys must match those read in onCreate, onActivityCreated and onCreateView.
        outState.putString("decorSeriesName", decorSeriesName)
        outState.putString("sceneEntryName", sceneEntryName)
        outState.putString("sceneEntryKey", sceneEntryKey)
        outState.putInt("step", step)
    }
}
