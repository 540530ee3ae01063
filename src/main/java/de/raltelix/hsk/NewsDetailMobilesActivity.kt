/*
 * Shows one news entry on phones. The activity sets up a toolbar with an Up button and, on first
 * creation only, hosts a NewsDetailFragment that gets the entry position from the launching
 * intent.
 */
package de.raltelix.hsk

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.NewsDetailFragment

class NewsDetailMobilesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.news_detail_mobiles_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val fragment = NewsDetailFragment()
            // The position is copied from the intent extra into the fragment's arguments. If the
            // launcher sent no newsEntryPOS, the fragment gets position 0.
            val bundle = Bundle()
            bundle.putInt(
                "newsEntryPOS",
                intent.getIntExtra("newsEntryPOS", 0)
            )
            fragment.arguments = bundle
            supportFragmentManager
                .beginTransaction()
                .add(R.id.newnews_detail_container, fragment)
                .commit()
        }
    }
}
