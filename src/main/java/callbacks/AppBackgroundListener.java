package callbacks;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.connection.PersistentConnection;

public class AppBackgroundListener implements FirebaseApp.BackgroundStateChangeListener {
    public final PersistentConnection logger;

    /**
     * platform is not stored; only logger is kept.
     */
    public AppBackgroundListener(ConnectionHost platform, PersistentConnection logger) {
        this.logger = logger;
    }

    @Override
    public void onBackgroundStateChanged(boolean backgrounded) {
        // Both states pass the same key; only the method called differs.
        if (backgrounded) {
            this.logger.interrupt("app_in_background");
        } else {
            this.logger.resume("app_in_background");
        }
    }
}
