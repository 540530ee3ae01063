/*
 * Shows a PDF in a PdfFragment and lets the user save it as a document. onCreate passes dlKey to
 * the fragment and builds the title from the item id. The save menu item opens the system
 * create-document picker with request code 1. onActivityResult then writes the fragment's loaded
 * bytes to the chosen URI. The fragment is held in a field for that write and released in
 * onDestroy.
 */
package de.raltelix.hsk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.ui.BaseActivity
import app.ui.PdfFragment
import java.io.IOException

class AufmassPdfViewActivity : BaseActivity() {

    /**
     * Set in onCreate so onActivityResult can read the loaded bytes; null again after onDestroy.
     */
    private var pdfFragment: PdfFragment? = null
    /**
     * Overwritten in onCreate, and becomes "" if the intent lacks the extra.
     */
    private var aufmassItemId: String = "aufmass"


    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {

        super.onActivityResult(requestCode, resultCode, resultData)
        // Only the result of the picker started with code 1 is handled, and only when the user
        // confirmed; a cancel writes nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A result without an intent or URI is skipped without any message.
            resultData?.data?.also { uri ->

                val oStream = contentResolver.openOutputStream(uri)

                try {
                    // The bytes come from the fragment held in pdfFragment; before they are loaded
                    // there is nothing to write. A failure is shown, and the stream is closed
                    // either way.
                    oStream?.use {
                        it.write(pdfFragment?.pdfBytes ?: throw IOException("PDF not loaded"))
                        it.flush()
                    }
                    Log.d("AufmassPdfViewActivity", "CREATE_FILE: uri = $uri: SUCCESS")
                } catch (e: Exception) {
                    Log.e("AufmassPdfViewActivity", "CREATE_FILE: uri = $uri: FAILURE")
                    e.printStackTrace()
                    Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.aufmass_pdf_view_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val transaction = supportFragmentManager.beginTransaction()

        pdfFragment = PdfFragment()

        val arguments = Bundle()
        // The download key is forwarded unchanged and is empty when the extra is missing.
        val pdfUrl = intent.getStringExtra("dlKey") ?: ""
        aufmassItemId = intent.getStringExtra("aufmassItemId") ?: ""

        arguments.putString("dlKey", pdfUrl)

        val ab = supportActionBar
        ab!!.setDisplayShowHomeEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)

        // The item id is inserted into the title string resource.
        ab.title = getString(R.string.title_aufmass_pdf_view, aufmassItemId)

        pdfFragment!!.arguments = arguments
        transaction.replace(R.id.pdfview_container, pdfFragment!!, "pdfViewFragment")
        transaction.commit()

    }

    // The menu with the save button.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_aufmass_pdf, menu)

        return true
    }

    override fun onDestroy() {

        super.onDestroy()
        pdfFragment = null

    }

    // Lets the user pick a target document for the PDF; the result arrives in onActivityResult.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.button_save -> {

                // Suggested file name; for example, item id 4711 gives aufmass_4711.pdf, and an
                // empty id gives aufmass_.pdf.
                val title = "aufmass_$aufmassItemId.pdf"


                // CATEGORY_OPENABLE limits the picker to URIs that can be opened as streams, which
                // the later openOutputStream call needs.
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_TITLE, title)
                }

                // Request code 1 must match the check in onActivityResult, or the result is
                // ignored.
                startActivityForResult(intent, 1)
                true
            }

            else -> super.onOptionsItemSelected(item)

        }
    }


}
