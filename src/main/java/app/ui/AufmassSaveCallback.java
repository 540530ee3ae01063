package app.ui;

import android.util.Log;

import de.raltelix.hsk.content.AufmassItem;

/**
 * Logs the outcome of the auftragsdaten write and treats a null error as success.
 */
public final class AufmassSaveCallback implements k4.e_2.b_2 {

    public final AufmassAddFragment owner;
    public final AufmassItem item;

    @Override
    public final void a(k4.c_2 error, k4.e_2 ref) {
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
