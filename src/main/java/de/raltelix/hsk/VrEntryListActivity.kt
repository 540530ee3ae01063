/*
 * Shows the VR entry list in a VrEntryListFragment. As its VrEntryListListener, the activity
 * starts VrMainActivity for the chosen entry.
 */
package de.raltelix.hsk

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.VrEntryListFragment
import app.ui.VrEntryListListener

class VrEntryListActivity : BaseActivity(), VrEntryListListener {
    private val logTag: String = VrEntryListActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.vr_entry_list_activity)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).title = title

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        Log.d(logTag, "startInteraktivListFragment")
        val fmgr = supportFragmentManager
        val ft = fmgr.beginTransaction()
        val fragment = VrEntryListFragment()
        // This replace runs on every onCreate with no saved-state check. After a recreation, the
        // restored fragment tagged interactiveListFragment is swapped for a new instance.
        ft.replace(R.id.frameLayout, fragment, "interactiveListFragment")
        ft.commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.global, menu)
        return true
    }

    override fun onEntrySelected(itemName: String?, itemKey: String?) {
        // Only the scene name and key come from the selection, and null values are passed on as
        // null extras. The decor extras are empty strings, and panoType and step are fixed at 2
        // and 0. Every selection therefore starts VrMainActivity with identical decor and pano
        // settings.
        val vrMainIntent = Intent(this, VrMainActivity::class.java).also {
            it.putExtra("sceneEntryName", itemName)
            it.putExtra("sceneEntryKey", itemKey)
            it.putExtra("decorSeriesName", "")
            it.putExtra("decorEntryName", "")
            it.putExtra("decorEntryKey", "")
            it.putExtra("panoType", 2)
            it.putExtra("step", 0)
        }
        startActivity(vrMainIntent)

    }
}
