/*
 * Hosts the form fragment for adding an Aufmass on its own screen and passes it the Auftragsdaten
 * object from the launch intent. onCreate reuses a fragment of the right type that is already
 * registered under the tag, or creates one with the data as its argument. Any interaction the
 * fragment reports closes the activity.
 */
package de.raltelix.hsk

import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import app.ui.AufmassAddFragment
import app.ui.BaseActivity
import de.raltelix.hsk.content.Auftragsdaten

class AufmassAddFormMobilesActivity : BaseActivity(), AufmassAddFragment.OnFormInteractionListener  {

    /**
     * Null when the intent has no "auftragsdaten" extra or has one of another type, because the
     * safe cast then yields null. The fragment then receives null under the same key.
     */
    var auftragsdaten: Auftragsdaten? = null
    val tag = AufmassAddFormMobilesActivity::class.simpleName

    /**
     * The action string is ignored, so every callback ends this screen.
     */
    override fun onInteraction(action: String) {
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.aufmass_add_form_mobiles_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        auftragsdaten = intent.getSerializableExtra("auftragsdaten") as? Auftragsdaten

            // Create the detail fragment and add it to the activity
        Log.d(tag, "onCreate")
        var fragment =
            supportFragmentManager.findFragmentByTag("aufmassAddFormFragment")

        // After a configuration change the fragment manager restores the fragment under this tag.
        // A new one is created only when no AufmassAddFragment is found, so no second copy is
        // placed over the restored one.
        if (fragment !is AufmassAddFragment) {

            fragment = AufmassAddFragment()

            val arguments = Bundle()
            arguments.putSerializable("auftragsdaten", auftragsdaten)

            fragment.arguments = arguments

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.aufmass_activity_container,
                fragment,
                "aufmassAddFormFragment"
            )

            transaction.commit()
        }

    }

    /*
     * Create the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)
        return true
    }


}
