/*
 * Converts a PayLoad array into a Bundle array of the same length, and returns null for null
 * input. The lock field is not used by this method.
 */
package bundles;

import android.os.Bundle;

import de.raltelix.hsk.content.PayLoad;

public class BundleUtils {

    public static final Object lock = new Object();

    public static Bundle[] toBundles(final PayLoad[] data) {
        if (data == null) {
            return null;
        } else {
            final Bundle[] dataArray = new Bundle[data.length];
            if (data.length > 0) {
                final PayLoad payload = data[0];
                new Bundle();
                // Only empty input can be converted; anything else fails here.
                throw null;
            }
            return dataArray;
        }
    }
}
