/*
 * The TOC starts empty because the bookmarks exist only once the PDF has loaded. onLoad(this)
 * routes the finished load to loadComplete, which fills the adapter.
 */
package de.raltelix.hsk

import android.os.Bundle
import android.widget.ListView
import app.ui.BaseActivity
import app.ui.CatalogTocAdapter
import app.ui.SelectionClickListener
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.shockwave.pdfium.PdfDocument
import de.raltelix.hsk.content.MainConfig
import java.io.File

/**
 * Shows a catalogue PDF from the catalogue folder (extras catalogName, catalogDlkey) with its table
 * of contents in the drawer; a TOC tap jumps to the page (SelectionClickListener).
 */
class CatalogActivity : BaseActivity(), OnLoadCompleteListener {
    private lateinit var pdfView: PDFView
    private lateinit var tocAdapter: CatalogTocAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.catalog_activity)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without the extra the title is null.
        title = intent.getStringExtra("catalogName")

        val tocList = findViewById<ListView>(R.id.pdf_list_view)
        // Backed by a mutable ArrayList, so addAll can grow it later; a fixed-size list would make
        // addAll throw.
        tocAdapter = CatalogTocAdapter(this, R.layout.catalog_toc_item, ArrayList<PdfDocument.Bookmark>())
        tocList.adapter = tocAdapter
        tocList.onItemClickListener = SelectionClickListener(this, tocList)

        pdfView = findViewById(R.id.pdf_view)
        // catalogDlkey is required: without it the !! throws before anything loads.
        pdfView.fromFile(File(MainConfig.catalogStorageDirectory, intent.getStringExtra("catalogDlkey")!!))
            .onLoad(this)
            .load()
    }

    override fun loadComplete(nbPages: Int) {
        // ArrayAdapter.addAll redraws the list itself, since notifyOnChange is on by default.
        tocAdapter.addAll(pdfView.tableOfContents)
    }
}
