/*
 * Interrupts the database connection when the app goes to the background and resumes it on return,
 * using the same "app_in_background" reason for both calls so each resume matches its interrupt.
 */
package callbacks;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.connection.PersistentConnection;

public class AppBackgroundListener implements FirebaseApp.BackgroundStateChangeListener {
    public final PersistentConnection connection;

    /**
     * platform is not stored; only connection is kept.
     */
    public AppBackgroundListener(ConnectionHost platform, PersistentConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onBackgroundStateChanged(boolean backgrounded) {
        if (backgrounded) {
            this.connection.interrupt("app_in_background");
        } else {
            this.connection.resume("app_in_background");
        }
    }
}
