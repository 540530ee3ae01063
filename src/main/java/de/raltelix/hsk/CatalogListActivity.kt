/*
 * Lists catalog entries of one content type, read from a JSON file in the catalog storage
 * directory, and opens a CatalogActivity for the tapped entry. onCreate reads the content type
 * from the launching intent and sets the toolbar title. It then filters and sorts the stored
 * entries into the view model's LiveData and observes that LiveData, so the adapter receives the
 * list. The adapter reports taps back through onEntrySelected.
 */
package de.raltelix.hsk

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseActivity
import app.ui.CatalogAdapter
import app.ui.CatalogEntryListener
import callbacks.ActivityCallback
import catalog.CatalogEntryComparator
import catalog.CatalogListViewModel
import com.google.gson.Gson
import de.raltelix.hsk.content.CatalogEntry
import de.raltelix.hsk.content.CatalogSkellist
import de.raltelix.hsk.content.MainConfig
import java.io.File

class CatalogListActivity :BaseActivity(), CatalogEntryListener {
    private val TAG = CatalogListActivity::class.simpleName

    /**
     * Defaults to "1", so an intent without the extra is treated like the catalog view; onCreate
     * replaces this value before any filtering happens.
     */
    var contentType = "1"

    override fun onEntrySelected(entry: CatalogEntry) {
        Log.d(TAG, "onCatalogListEntryClicked")

        val intent = Intent(this, CatalogActivity::class.java)

        intent.putExtra("catalogName", entry.name)

        // The safe calls put a null extra when the entry has no file or no destination.
        intent.putExtra("catalogDlkey", entry.file?.dest?.dlkey)

        startActivity(intent)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.catalog_list_activity)

        contentType = intent.getStringExtra("contentType") ?: "1"
        Log.d(TAG, "contentType: $contentType")

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            // Only the exact string "1" selects the catalog title; any other value, for example
            // "2", gets the price list title.
            val title = if (contentType == "1")  {
                Log.d(TAG, "contentType cat")
                getString(R.string.title_catalog_list)
            } else {
                Log.d(TAG, "contentType price")
                getString(R.string.title_pricelist_list)
            }
            setTitle(title)
        }


        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = CatalogAdapter(this)
        recyclerView.setAdapter(adapter)
        val viewModel = ViewModelProvider(this).get(CatalogListViewModel::class.java)

        // The non-null assertion throws if the storage directory has not been set before this
        // activity is created.
        val catalogListJsonFile = File(MainConfig.catalogStorageDirectory!!, "catalogs.json")

        if (catalogListJsonFile.exists()) {
            val catalogListFileData = catalogListJsonFile.readText()
            // The file must hold an object whose skellist member holds the entries; each entry's
            // type is compared as a string with contentType below.
            val catalogList = Gson().fromJson(catalogListFileData, CatalogSkellist::class.java).skellist

            // Only the entries of the requested content type, sorted
            viewModel.entries.value = catalogList.filter { it.type == contentType }.sortedWith(CatalogEntryComparator())
        } else {
            // A missing file yields an empty list rather than leaving the LiveData unset, so the
            // observer still fires and the adapter shows no rows.
            viewModel.entries.value = listOf()
        }

        // Observation starts after the value has been set; LiveData delivers its current value
        // once the activity is started, so the adapter still gets the list.
        viewModel.entries.observe(this, ActivityCallback(adapter))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.global, menu)
        return true
    }
}
