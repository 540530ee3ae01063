/*
 * Declares PDFView events (load done, error, page change, render) and controls for view, swipe,
 * scale and reset.
 */
package pdfview;

import com.github.barteksc.pdfviewer.PDFView;

public interface PdfViewCallbacks {
    void onLoadComplete();
    void onError();
    void onPageChanged(int page);
    void onRender();
    void setPdfView(PDFView pdfView);
    boolean isSwipeEnabled();
    void setScale(float scale);
    void reset();
}
