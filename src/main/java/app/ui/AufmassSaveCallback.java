/*
 * Completion listener for the Auftragsdaten write started by AufmassClickListener. It logs the
 * item on success or the DatabaseError on failure under the fragment's log tag, and it changes no
 * state.
 */
package app.ui;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import de.raltelix.hsk.content.AufmassItem;

public final class AufmassSaveCallback implements DatabaseReference.CompletionListener {

    public final AufmassAddFragment owner;
    public final AufmassItem item;

    @Override
    public final void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {
            Log.d(owner.logTag, "success adding AufmassItem " + item);
        } else {
            Log.d(owner.logTag, "error adding AufmassItem " + error);
        }
    }

    public AufmassSaveCallback(AufmassAddFragment owner, AufmassItem item) {

        this.owner = owner;
        this.item = item;
    }
}
