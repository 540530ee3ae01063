/*
 * Relays auth ID-token changes to a database token listener, moving each notification onto the
 * given executor by wrapping the listener and result in a TokenChangeRunnable.
 * ProviderReadyCallback creates it for the auth provider.
 */
package callbacks;

import com.google.firebase.auth.internal.IdTokenListener;
import com.google.firebase.internal.InternalTokenResult;

import java.util.concurrent.ExecutorService;

import com.google.firebase.database.core.TokenProvider;

public final class ExecutorListener implements IdTokenListener {
    public final ExecutorService executor;
    public final TokenProvider.TokenChangeListener listener;

    public ExecutorListener(ExecutorService executor, TokenProvider.TokenChangeListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onIdTokenChanged(InternalTokenResult result) {
        this.executor.execute(new TokenChangeRunnable(this.listener, result));
    }
}
