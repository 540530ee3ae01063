/*
 * Downloads a PDF named by the "dlKey" argument and shows it. FileDownloadTask reports back
 * through onFileDownloaded with the bytes, which are loaded into the PDF view. Until data arrives,
 * or if none does, the no-document notice stays visible.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.download.FileDownloadTask
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.source.ByteArraySource
import de.raltelix.hsk.R

class PdfFragment: Fragment(), FileDownloadTask.FileDownloadListener {
    lateinit var pdfView: PDFView
    lateinit var noDoc: View
    /**
     * Holds the last downloaded document.
     */
    var pdfBytes: ByteArray? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.pdf_view, container, false)
        pdfView = layout.findViewById<View>(R.id.leftPage) as PDFView
        noDoc = layout.findViewById(R.id.no_doc_text)
        val args = arguments
        // Without arguments no download starts and the notice remains.
        args?.let {
            val dlKey = it.getString("dlKey")
            FileDownloadTask(this).execute("https://www.download-host.example", dlKey)
        }
        return layout
    }

    override fun onFileDownloaded(fileData: ByteArray?) {
        // Without data the no-document notice stays.
        if (fileData == null || fileData.isEmpty()) return
        pdfBytes = fileData
        pdfView.fromSource(ByteArraySource(pdfBytes))
            .enableSwipe(true) // allows to block changing pages using swipe
            .enableDoubletap(true)
            .swipeHorizontal(false) // set true if pages should scroll horizontally
            .defaultPage(0 ) // starting page
            .enableAntialiasing(true) // improve rendering a little bit on low-res screens
            .password(null)
            .scrollHandle(null)
            .load()
        // Hidden only after loading has been started with non-empty data.
        noDoc.visibility = View.GONE
    }
}
