/*
 * Shows the howto fragment below a toolbar with an up arrow; it reuses the PDF view layout
 * together with its container id and fragment tag.
 */
package de.raltelix.hsk

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.HowtoFragment

class AufmassHowtoActivity : BaseActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.aufmass_pdf_view_activity)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val transaction = supportFragmentManager.beginTransaction()

        val fragment = HowtoFragment()

        val ab = supportActionBar
        // Relies on the support action bar set from the toolbar just above; the !! throws if it is
        // missing.
        ab!!.setDisplayShowHomeEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)

        transaction.replace(R.id.pdfview_container, fragment, "pdfViewFragment")
        transaction.commit()

    }

    // Create the options menu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.global, menu)

        return true
    }
}
