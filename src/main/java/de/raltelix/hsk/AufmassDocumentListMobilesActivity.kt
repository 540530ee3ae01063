/*
 * Shows the list of Aufmasse for a category chosen earlier by filling a list fragment with three
 * values: a filter index, a filter name and an optional key to jump to. On first start these
 * values come from the intent; after recreation they come from saved state. onSaveInstanceState
 * writes them back under the same keys, so the list keeps its filter across recreation.
 */
package de.raltelix.hsk

import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.ui.AufmassDocumentListFragment
import app.ui.BaseActivity

/*
 * Aufmasse in einer Liste mit vorher gewählter Kategorie darstellen.
 */
class AufmassDocumentListMobilesActivity : BaseActivity() {

    var tag = AufmassDocumentListMobilesActivity::class.simpleName
    private var filteredListName: String = ""
    /**
     * Keeps the default 2 when the intent has no filteredListIndex extra.
     */
    private var filteredListIndex: Int = 2
    private var gotoAufmassKey: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        Log.d(tag, "onCreate")

        setContentView(R.layout.aufmass_document_list_mobiles_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        toolbar.title = title
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        var fragment: Fragment = AufmassDocumentListFragment()

        // Parse saved state and load the list corresponding to the section the user selected.
        if (savedInstanceState == null) {
            // All three values are read only when the index extra is present. Otherwise the
            // defaults remain: index 2, an empty name and an empty key.
            if (intent.hasExtra("filteredListIndex")) {
                filteredListIndex = intent.getIntExtra("filteredListIndex", 2)
                filteredListName = intent.getStringExtra("filteredListName") ?: ""
                gotoAufmassKey = intent.getStringExtra("gotoAufmassKey") ?: ""
            }
        } else {
            // onSaveInstanceState always writes all three keys, so the saved name is present for
            // the !!. The fallback 0 here differs from the field default of 2.
            filteredListIndex = savedInstanceState.getInt("filteredListIndex", 0)
            filteredListName = savedInstanceState.getString("filteredListName")!!
            gotoAufmassKey = savedInstanceState.getString("gotoAufmassKey", "")
        }

        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        val arguments = Bundle()
        // The fragment receives these values under names that differ from the intent and
        // saved-state keys.
        arguments.putInt("filteredAufmassListIndex", filteredListIndex)
        arguments.putString("filteredAufmassListName", filteredListName)
        arguments.putString("gotoAufmassKey", gotoAufmassKey)

        fragment.arguments = arguments

        val transaction = supportFragmentManager.beginTransaction()
        // No tag is given, and each onCreate places a new fragment into the container.
        transaction.replace(R.id.aufmass_document_list_container, fragment)
        transaction.commit()

    }

    /*
    * Create the options menu.
    */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)

        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        outState.putInt("filteredListIndex", filteredListIndex)
        outState.putString("filteredListName", filteredListName)
        outState.putString("gotoAufmassKey", gotoAufmassKey)

    }


}
