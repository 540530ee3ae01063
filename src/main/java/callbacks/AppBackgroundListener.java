package callbacks;

import n4.n_2;

public class AppBackgroundListener implements com.google.firebase.a_2.b_2 {
    public final n4.g_2 logger;

    /**
     * platform is not stored; only logger is kept.
     */
    public AppBackgroundListener(ConnectionHost platform, n4.g_2 logger) {
        this.logger = logger;
    }

    @Override
    public void a(boolean backgrounded) {
        // Both states pass the same key; only the method called differs.
        if (backgrounded) {
            ((n_2) this.logger).c("app_in_background");
        } else {
            ((n_2) this.logger).i("app_in_background");
        }
    }
}
