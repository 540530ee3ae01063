/*
 * Shows the how-to PDF from MainConfig.aufmassHowtoDirectory in a PDF view, leaving the
 * no-document notice visible when the file is absent.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.source.FileSource
import de.raltelix.hsk.R
import de.raltelix.hsk.content.MainConfig
import java.io.File

class HowtoFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val layout = inflater.inflate(R.layout.pdf_view, container, false)
        val pdfView = layout.findViewById<View>(R.id.leftPage) as PDFView
        val emptyView = layout.findViewById<View>(R.id.no_doc_text)
        val howtoFile = File(MainConfig.aufmassHowtoDirectory, "aufmass-app-anleitung.pdf")
        // The check runs on each view creation, so a file added later appears the next time the
        // view is built.
        if (howtoFile.exists()) {
            pdfView.fromSource(FileSource(howtoFile))
                .enableSwipe(true) // allows to block changing pages using swipe
                .enableDoubletap(true)
                .swipeHorizontal(false) // set true if pages should scroll horizontally
                .defaultPage(0 ) // starting page
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                .password(null)
                .scrollHandle(null)
                .load()
            // The notice is hidden only once loading has been started; without the file the layout
            // stays as inflated.
            emptyView.visibility = View.GONE
        }
        return layout
    }
}
