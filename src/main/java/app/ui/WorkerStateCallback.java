/*
 * Completion listener for the worker assignment write. key holds the database path that was
 * written and timestamp holds the written value; both are logged on success, while on failure only
 * the DatabaseError is logged.
 */
package app.ui;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

public final class WorkerStateCallback implements DatabaseReference.CompletionListener {

    public final AufmassAddFragment owner;
    public final String key;
    public final long timestamp;

    public WorkerStateCallback(AufmassAddFragment owner, String key, long timestamp) {
        this.owner = owner;
        this.key = key;
        this.timestamp = timestamp;
    }

    @Override
    public final void onComplete(DatabaseError error, DatabaseReference ref) {
        if (error == null) {
            Log.d(owner.logTag, "success adding worker state: " + key + ", " + timestamp);
        } else {
            Log.d(owner.logTag, "error adding AufmassItem state with error: " + error);
        }
    }
}
