/*
 * Runs a screen with a decor selection fragment and, when the inflated layout has a pano
 * container, a pano fragment beside it. onCreate takes the scene name and key from the launching
 * intent. It either adds the decor selection fragment under tag "decorSelectionFragment" or
 * rewrites the arguments of the one the fragment manager restored. When vrview_container exists,
 * onCreate also starts a PanoFragment for the first entry of the "Renodeco Strukturiert" series.
 * The tag "vrFragment" connects startVrViewFragment, onCreate and onConfigurationChanged, which
 * look that fragment up to remove it.
 */
package de.raltelix.hsk

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.DecorSelectionFragment
import app.ui.PanoFragment
import de.raltelix.hsk.content.VrContent

class VrMainActivity : BaseActivity(), PanoFragment.OnContentLoadedListener {
    /**
     * Resolves to the simple class name and is used as the tag for every log call here.
     */
    val logTag: String? = VrMainActivity::class.simpleName

    /**
     * Set in onCreate from whether the inflated layout contains vrview_container.
     */
    var hasVrViewContainer: Boolean = false

    /**
     * Only logs; finishing the pano load triggers no navigation from this activity.
     */
    override fun onContentLoaded(sceneEntryName: String, sceneEntryKey: String) {
        Log.d(logTag, "onNextButtonClicked")
    }

    /**
     * Runs its own transaction, separate from the one onCreate builds. When called from onCreate,
     * it is committed before that transaction, so pending actions run pano first, then decor
     * selection.
     */
    fun startVrViewFragment(
        sceneEntryName: String,
        sceneEntryKey: String,
        decorSeriesName: String,
        decorEntryName: String,
        decorEntryKey: String
    ) {
        Log.d(logTag, "startVrViewFragment")

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        val fragment = PanoFragment()
        val bundle = Bundle()
        bundle.putString("sceneEntryName", sceneEntryName)
        bundle.putString("sceneEntryKey", sceneEntryKey)
        bundle.putString("decorSeriesName", decorSeriesName)
        bundle.putString("decorEntryName", decorEntryName)
        bundle.putString("decorEntryKey", decorEntryKey)
        bundle.putInt("panoType", 2)
        bundle.putInt("step", 2)
        fragment.arguments = bundle

        // Replace drops whatever fragment already sits in vrview_container, so repeated calls
        // never stack pano fragments.
        fragmentTransaction.replace(R.id.vrview_container, fragment, "vrFragment")
        fragmentTransaction.commit()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val fragmentManager = supportFragmentManager

        // Only the switch to portrait is handled; any other orientation keeps the current layout
        // and fragments.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val fragmentTransaction = fragmentManager.beginTransaction()

            // A layout without the pano container never added a pano fragment.
            val fragment =
                fragmentManager.findFragmentByTag("vrFragment") as PanoFragment?
            if (fragment != null) fragmentTransaction.remove(fragment)

            // The layout is re-inflated before the removal is committed.
            // executePendingTransactions then runs the removal at once instead of later.
            this.setContentView(R.layout.vr_main_activity)
            fragmentTransaction.commit()
            fragmentManager.executePendingTransactions()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(this.logTag, "onCreate")

        // When the activity is recreated, the fragment manager may already hold the decor
        // fragment, which the lookup below finds by tag.
        this.setContentView(R.layout.vr_main_activity)

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        val fragmentManager = supportFragmentManager

        // add FragmentDecorSelection programmatically
        var decorSelectionView: DecorSelectionFragment? =
            fragmentManager.findFragmentByTag("decorSelectionFragment") as DecorSelectionFragment?
        val intent = this.intent
        val fragmentTransaction = fragmentManager.beginTransaction()

            // A restored fragment keeps its instance, but its arguments are overwritten with this
            // intent's scene. If it has no arguments bundle, the safe calls skip the update.
            if (decorSelectionView == null) {
                decorSelectionView = DecorSelectionFragment()

                val bundle = Bundle()
                bundle.putString("sceneEntryName", intent.getStringExtra("sceneEntryName"))
                bundle.putString("sceneEntryKey", intent.getStringExtra("sceneEntryKey"))

                decorSelectionView.setArguments(bundle)

                fragmentTransaction.add(
                    R.id.decor_series_container,
                    decorSelectionView,
                    "decorSelectionFragment"
                )
            } else {
                val decorSelectionArguments =
                    decorSelectionView.getArguments()
                decorSelectionArguments?.putString("sceneEntryName", intent.getStringExtra("sceneEntryName"))
                decorSelectionArguments?.putString("sceneEntryKey", intent.getStringExtra("sceneEntryKey"))
            }

        // The container's presence in the inflated layout alone decides whether a pano is shown.
        if (this.findViewById<View?>(R.id.vrview_container) != null) {
            // add vrFragment
            hasVrViewContainer = true

            val decorEntriesForSeries =
                VrContent.getDecorEntries(this)

            // Throws when the series name is not a key of the map. An empty list would instead
            // throw at index 0 below.
            var decorEntries = decorEntriesForSeries["Renodeco Strukturiert"]
            if (decorEntries == null) {
                throw IllegalStateException("Could not get decorEntry")
            }

            val decorEntry = decorEntries[0]

            // Missing extras become empty strings through orEmpty, whereas the decor selection
            // bundle above receives them as null.
            this.startVrViewFragment(
                intent.getStringExtra("sceneEntryName")
                    .orEmpty(),
                intent.getStringExtra("sceneEntryKey").orEmpty(),
                "Renodeco Strukturiert",
                decorEntry.name,
                decorEntry.key
            )
        } else {
            hasVrViewContainer = false

            // Without a container, a pano fragment restored from an earlier layout is removed so
            // it has nowhere stale to live.
            val fragment =
                fragmentManager.findFragmentByTag("vrFragment") as PanoFragment?
            if (fragment != null) {
                fragmentTransaction.remove(fragment)
            }
        }

        // Commits the decor selection change and any removal. Executing at once means the
        // fragments are attached before onCreate returns.
        fragmentTransaction.commit()
        fragmentManager.executePendingTransactions()

        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.global, menu)

        return true
    }
}
