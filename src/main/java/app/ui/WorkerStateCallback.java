package app.ui;

import android.util.Log;

/**
 * Logs the outcome of the assignment write. The key is the written path and the timestamp is its
 * value.
 */
public final class WorkerStateCallback implements k4.e_2.b_2 {

    public final AufmassAddFragment owner;
    public final String key;
    public final long timestamp;

    public WorkerStateCallback(AufmassAddFragment owner, String key, long timestamp) {
        this.owner = owner;
        this.key = key;
        this.timestamp = timestamp;
    }

    @Override
    public final void a(k4.c_2 error, k4.e_2 ref) {
        if (error == null) {
            Log.d(owner.logTag, "success adding worker state: " + key + ", " + timestamp);
        } else {
            Log.d(owner.logTag, "error adding AufmassItem state with error: " + error);
        }
    }
}
