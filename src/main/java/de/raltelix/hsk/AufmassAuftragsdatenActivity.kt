/*
 * Shows the order data of one Aufmass through an AufmassFragment and turns the fragment's
 * callbacks into navigation. The callbacks open the partner-area web view for send, assign or
 * delete, copy the data into the add form, open the PDF viewer, the howto screen or the web form
 * app. The item key is taken from saved state first, then from the intent. onSaveInstanceState
 * stores it again so it survives recreation. Each onCreate builds a new fragment and commits it
 * synchronously.
 */
package de.raltelix.hsk

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.ui.AufmassFragment
import app.ui.AufmassWebFragment
import app.ui.BaseActivity
import de.raltelix.hsk.content.Auftragsdaten

/*
 * Diese Activity zeigt die Auftragsdaten eines Aufmaßes an.
 */
class AufmassAuftragsdatenActivity : BaseActivity(),
    AufmassWebFragment.FragmentListener,
    AufmassFragment.AufmassListener {

    /**
     * Assigned in onCreate before any callback can use it; it is an empty string when neither
     * saved state nor the intent supplies a key.
     */
    lateinit var aufmassItemId: String
    val tag = AufmassAuftragsdatenActivity::class.simpleName




    /*
     * Opens the aufmass view of the partner area for sending.
     */
    override fun onSendAufmass(key: String) {

        // The three partner-area callbacks differ only in the style query parameter: send here,
        // assign in onAssignAufmass and delete in onDeleteAufmass. The key is inserted into the path as
        // given.
        val intent = Intent(this@AufmassAuftragsdatenActivity, PartnerbereichActivity::class.java)
        intent.putExtra("customUrl", "https://www.partner.example/de/de/aufmass/view/$key?style=send")
        startActivity(intent)

    }

    /*
     * Opens the howto screen.
     */
    override fun onShowHowto() {

        val intent = Intent(this@AufmassAuftragsdatenActivity, AufmassHowtoActivity::class.java)
        startActivity(intent)

    }

    /*
     * Opens the aufmass view of the partner area for assigning.
     */
    override fun onAssignAufmass(key: String) {

        val intent = Intent(this@AufmassAuftragsdatenActivity, PartnerbereichActivity::class.java)
        intent.putExtra("customUrl", "https://www.partner.example/de/de/aufmass/view/$key?style=assign")
        startActivity(intent)
    }

    override fun onDeleteAufmass(key: String) {

        val intent = Intent(this@AufmassAuftragsdatenActivity, PartnerbereichActivity::class.java)
        intent.putExtra("customUrl", "https://www.partner.example/de/de/aufmass/view/$key?style=delete")
        startActivity(intent)
    }

    /**
     * The whole Auftragsdaten object is passed as a serializable extra under "auftragsdaten", the
     * key that AufmassAddFormMobilesActivity reads.
     */
    override fun onCopyAufmass(auftragsdaten: Auftragsdaten) {

        val intent = Intent(this@AufmassAuftragsdatenActivity, AufmassAddFormMobilesActivity::class.java)
        intent.putExtra("auftragsdaten", auftragsdaten)
        startActivity(intent)
    }

    /**
     * The extras use the names that AufmassPdfViewActivity reads; the item id ends up in that
     * screen's title and in the suggested file name.
     */
    override fun onViewPdf(dlKey: String, aufmassItemId: String) {

        val intent = Intent(this@AufmassAuftragsdatenActivity, AufmassPdfViewActivity::class.java)
        intent.putExtra("dlKey", dlKey)
        intent.putExtra("aufmassItemId", aufmassItemId)
        startActivity(intent)
    }

    /**
     * AufmassAppActivity reads the key under "itemKey" and forwards it to its web fragment.
     */
    override fun onStartAufmassApp(itemKey: String) {

        Log.d(tag, "onAufmassAuftragsdatenFragmentInteraction start aufmassApp")

        val intent = Intent(this@AufmassAuftragsdatenActivity, AufmassAppActivity::class.java)
        intent.putExtra("itemKey", itemKey)
        startActivity(intent)
    }

    /**
     * Called by the fragment when the item can no longer be shown. The activity then finishes
     * itself, so the user returns to the previous screen.
     */
    override fun onAufmassUnavailable() {

        Log.d(tag, "onAufmassDeleted")
        this.finishActivity(0)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.aufmass_auftragsdaten_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // The sources are checked in order. After recreation the key saved in onSaveInstanceState
        // is used. On a fresh launch with the extra, the intent value is used. With neither, the
        // key becomes "".
        aufmassItemId = if (savedInstanceState != null) {
            savedInstanceState.getString("itemKey")!!
        } else if (intent.hasExtra("itemKey")) {
            intent.getStringExtra("itemKey")!!
        }
        else { "" }


        // Create the detail fragment and add it to the activity
        // using a fragment transaction.
        val fragment: Fragment = AufmassFragment()
        val arguments = Bundle()
        arguments.putString("itemKey", aufmassItemId)
        arguments.putBoolean("twoPane", false)

        fragment.arguments = arguments

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.aufmass_activity_container,
            fragment,
            "aufmassAuftragsdatenFragment"
        )

        // commitNow attaches the fragment before onCreate returns, instead of scheduling the
        // transaction for later.
        transaction.commitNow()
    }

    /*
     * Create the options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)
        return true

    }

    /**
     * Written under "itemKey", the first source onCreate checks when the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        outState.putString("itemKey", aufmassItemId)
        super.onSaveInstanceState(outState)
    }

}
