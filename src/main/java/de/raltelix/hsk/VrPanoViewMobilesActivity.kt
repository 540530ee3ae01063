/*
 * Shows one PanoFragment in vrview_container, configured entirely from the launching intent's
 * extras. When that fragment reports its content loaded, steps 0 and 1 open VrMainActivity with
 * the scene name, key and step 1. The fragment tag carries the step number, so a recreated
 * activity finds its restored fragment instead of adding a second one.
 */
package de.raltelix.hsk

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.PanoFragment

class VrPanoViewMobilesActivity : BaseActivity(), PanoFragment.OnContentLoadedListener {
    private val logTag: String? = VrPanoViewMobilesActivity::class.simpleName

    override fun onContentLoaded(sceneEntryName: String, sceneEntryKey: String) {
        Log.d(logTag, "onVrContentLoaded: $sceneEntryName, $sceneEntryKey")

        // Without a step extra this reads 23, which matches no branch, so nothing is started.
        val step = this.intent.getIntExtra("step", 23)

        // Both listed steps lead to the same call; any other value does nothing.
        when (step) {
            0 -> this.startDecorSelection(
                sceneEntryName,
                sceneEntryKey
            )
            1 -> this.startDecorSelection(
                sceneEntryName,
                sceneEntryKey
            )
        }
    }

    private fun startDecorSelection(sceneEntryName: String, sceneEntryKey: String) {
        Log.d(logTag, "startDecorSelection: $sceneEntryName, $sceneEntryKey")

        // The new activity is started on top; this one is not finished and stays on the back
        // stack.
        val intent = Intent(this, VrMainActivity::class.java)
        intent.putExtra("sceneEntryName", sceneEntryName)
        intent.putExtra("sceneEntryKey", sceneEntryKey)
        intent.putExtra("step", 1)

        this.startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(logTag, "onCreate")

        this.setContentView(R.layout.vr_pano_view_mobiles_activity)

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        this.supportActionBar!!
            .setTitle("HSK App | Interaktiv")
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)

        val step =
            intent.getIntExtra("step", 0)
        val fragmentManager = this.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // For step 1 the tag is "vrFragment_1". Finding it means the fragment manager restored it,
        // so nothing is added.
        val fragment = fragmentManager.findFragmentByTag("vrFragment_$step")
        if (fragment == null) {
            val newFragment = PanoFragment()
            val bundle = Bundle()
            bundle.putString("sceneEntryName", intent.getStringExtra("sceneEntryName"))
            bundle.putString("sceneEntryKey", intent.getStringExtra("sceneEntryKey"))
            bundle.putString("decorSeriesName", intent.getStringExtra("decorSeriesName"))
            bundle.putString("decorEntryName", intent.getStringExtra("decorEntryName"))
            bundle.putString("decorEntryKey", intent.getStringExtra("decorEntryKey"))
            // Without a panoType extra, 2 is used, the same value VrMainActivity passes.
            bundle.putInt("panoType", intent.getIntExtra("panoType", 2))
            bundle.putInt("step", step)
            newFragment.arguments = bundle
            fragmentTransaction.add(R.id.vrview_container, newFragment, "vrFragment_$step")
            // The commit happens only in this branch, so when a fragment was found the begun
            // transaction is left unused.
            fragmentTransaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d(this.logTag, "onCreateOptionsMenu")

        this.menuInflater.inflate(R.menu.global, menu)

        return true
    }
}
