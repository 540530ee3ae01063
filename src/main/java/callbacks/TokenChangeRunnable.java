/*
 * Wrapping the call lets the token change reach the listener on the executor's thread; until the
 * executor runs it, the listener hears nothing.
 */
package callbacks;

import com.google.firebase.database.core.TokenProvider;
import com.google.firebase.internal.InternalTokenResult;

/**
 * Tells the listener the token of a new auth token result; ExecutorListener runs it on its executor.
 */
public final class TokenChangeRunnable implements Runnable {
    private final TokenProvider.TokenChangeListener listener;
    private final InternalTokenResult tokenResult;

    public TokenChangeRunnable(TokenProvider.TokenChangeListener listener, InternalTokenResult tokenResult) {
        this.listener = listener;
        this.tokenResult = tokenResult;
    }

    @Override
    public void run() {
        // The token is read from the result only now, at run time.
        listener.onTokenChange(tokenResult.getToken());
    }
}
