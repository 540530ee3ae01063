/*
 * Each click reads documentId, listener and logTag from the fragment at that moment, so values set
 * after construction are used. Selector 0 starts the app, 1 shows the howto, 2 assigns, 3 sends
 * and every other value deletes. Every branch ends in its own return, so nothing falls through.
 */
package app.ui;

import android.util.Log;
import android.view.View;

/**
 * Handles the buttons of one Aufmass entry, with selector picking the listener callback. Nothing
 * happens when listener is unset, and, except for selector 1, nothing happens when documentId is
 * null.
 */
public final class AufmassOrderClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; choosing the branch in onClick is its only use here.
     */
    public final int selector;
    /**
     * Held for the lifetime of this listener; only its logTag, documentId and listener fields are
     * read.
     */
    public final AufmassFragment fragment;

    /**
     * The fragment comes first and the selector second, the reverse of the field order.
     */
    public AufmassOrderClickListener(AufmassFragment aufmassFragment, int selector) {
        this.selector = selector;
        this.fragment = aufmassFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                AufmassFragment aufmassFragment = this.fragment;
                // Logged before any null check, so the click shows in the log even when nothing
                // else happens.
                Log.d(aufmassFragment.logTag, "start aufmassApp clicked");
                String documentId = aufmassFragment.documentId;
                // documentId is tested before listener, so a null id skips the listener lookup
                // altogether.
                if (documentId != null) {
                    AufmassFragment.AufmassListener aufmassListener = aufmassFragment.listener;
                    if (aufmassListener != null) {
                        // Case 0 passes the full documentId, unlike cases 2 to 4, which strip its
                        // first eight characters.
                        aufmassListener.onStartAufmassApp(documentId);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Reads neither documentId nor logTag, so this branch never logs.
                AufmassFragment aufmassFragment2 = this.fragment;
                AufmassFragment.AufmassListener aufmassListener2 = aufmassFragment2.listener;
                if (aufmassListener2 != null) {
                    // onShowHowto needs no documentId, so it runs even when documentId is null.
                    aufmassListener2.onShowHowto();
                    return;
                }
                return;
            case 2:
                AufmassFragment aufmassFragment3 = this.fragment;
                String documentId2 = aufmassFragment3.documentId;
                // documentId must have at least eight characters, or substring throws
                // StringIndexOutOfBoundsException. A 12-character id leaves its last 4.
                if (documentId2 != null) {
                    AufmassFragment.AufmassListener aufmassListener3 = aufmassFragment3.listener;
                    if (aufmassListener3 != null) {
                        // The listener gets the key without its first eight characters
                        String substring = documentId2.substring(8);
                        aufmassListener3.onAssignAufmass(substring);
                        return;
                    }
                    return;
                }
                return;
            // Same checks as case 2, with the same eight-character prefix removed before
            // onSendAufmass.
            case 3:
                AufmassFragment aufmassFragment4 = this.fragment;
                String documentId3 = aufmassFragment4.documentId;
                if (documentId3 != null) {
                    AufmassFragment.AufmassListener aufmassListener4 = aufmassFragment4.listener;
                    if (aufmassListener4 != null) {
                        // An id of exactly eight characters passes an empty string to
                        // onSendAufmass.
                        String substring2 = documentId3.substring(8);
                        aufmassListener4.onSendAufmass(substring2);
                        return;
                    }
                    return;
                }
                return;
            // Selector 4 and any value other than 0 to 3 end up here.
            default:
                AufmassFragment aufmassFragment5 = this.fragment;
                // The log shows the full key, including the eight characters stripped before
                // onDeleteAufmass.
                Log.d(aufmassFragment5.logTag, "delete aufmass clicked. aufmassItemKey = " + aufmassFragment5.documentId);
                // documentId is read again after logging, so the logged key and the passed key
                // come from separate reads of the field.
                String documentId4 = aufmassFragment5.documentId;
                if (documentId4 != null) {
                    AufmassFragment.AufmassListener aufmassListener5 = aufmassFragment5.listener;
                    if (aufmassListener5 != null) {
                        // A nine-character id passes only its last character to onDeleteAufmass.
                        String substring3 = documentId4.substring(8);
                        aufmassListener5.onDeleteAufmass(substring3);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
