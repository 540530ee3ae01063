/*
 * Forwards a tap on one order to the fragment's AufmassListener, and the selector fixed at
 * construction chooses the callback. The listener is read from the fragment at click time rather
 * than captured, so one set or cleared after construction still applies. When it is null the click
 * does nothing.
 */
package app.ui;

import android.view.View;

import de.raltelix.hsk.content.Auftragsdaten;
import de.raltelix.hsk.content.ViurFile;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handles clicks on one order. Selector 0 hands the whole Auftragsdaten to onCopyAufmass, and
 * any other value passes its PDF to onViewPdf.
 */
public final class AuftragsdatenClickListener implements View.OnClickListener {
    public final int selector;
    public final AufmassFragment fragment;
    public final Auftragsdaten order;

    public AuftragsdatenClickListener(AufmassFragment aufmassFragment, Auftragsdaten auftragsdaten, int selector) {
        this.selector = selector;
        this.fragment = aufmassFragment;
        this.order = auftragsdaten;
    }

    @Override
    public final void onClick(View view) {
        // Any selector other than 0, not only 1, takes the PDF branch.
        switch (this.selector) {
            case 0:
                AufmassFragment aufmassFragment = this.fragment;
                Auftragsdaten auftragsdaten = this.order;
                AufmassFragment.AufmassListener aufmassListener = aufmassFragment.listener;
                if (aufmassListener != null) {
                    aufmassListener.onCopyAufmass(auftragsdaten);
                    return;
                }
                return;
            default:
                AufmassFragment aufmassFragment2 = this.fragment;
                Auftragsdaten auftragsdaten2 = this.order;
                AufmassFragment.AufmassListener aufmassListener2 = aufmassFragment2.listener;
                if (aufmassListener2 != null) {
                    ViurFile pdf_file = auftragsdaten2.getPdf_file();
                    // Throws a NullPointerException when the order has no PDF file, but only once
                    // a listener is present.
                    Intrinsics.checkNotNull(pdf_file);
                    // onViewPdf gets the PDF's download key first and the aufmass id second.
                    aufmassListener2.onViewPdf(pdf_file.getDest().getDlkey(), auftragsdaten2.getAufmassid());
                    return;
                }
                return;
        }
    }
}
