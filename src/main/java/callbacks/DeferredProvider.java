/*
 * Supplies App Check tokens to the database layer from a provider that may not exist yet. The
 * constructor registers an ActivityCallback of kind 0, which caches the provider once it resolves.
 * getToken reads that cache, and addTokenChangeListener waits for the provider through a kind-0
 * ProviderReadyCallback.
 */
package callbacks;

import com.google.firebase.appcheck.interop.InternalAppCheckTokenProvider;
import com.google.firebase.inject.Deferred;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.database.core.TokenProvider;

/**
 * Deferred provider decorator
 */
public class DeferredProvider implements TokenProvider {

    public final Deferred<InternalAppCheckTokenProvider> provider;
    public final AtomicReference<InternalAppCheckTokenProvider> cachedProvider;

    public DeferredProvider(Deferred<InternalAppCheckTokenProvider> internalProvider) {
        this.provider = internalProvider;
        this.cachedProvider = new AtomicReference<>();
        ActivityCallback cb = new ActivityCallback(this);
        internalProvider.whenAvailable(cb);
    }

    @Override
    public void addTokenChangeListener(ExecutorService executor, TokenProvider.TokenChangeListener callback) {
        ProviderReadyCallback cb = new ProviderReadyCallback(executor, callback, 0);
        provider.whenAvailable(cb);
    }

    @Override
    public void getToken(boolean forceRefresh, TokenProvider.GetTokenCompletionListener callback) {
        InternalAppCheckTokenProvider internal = cachedProvider.get();
        if (internal != null) {
            // Success goes through ResultCallback kind 0, which reads an AppCheckTokenResult;
            // failure goes through kind 1, which always reports onError.
            internal.getToken(forceRefresh).addOnSuccessListener(new ResultCallback(callback, 0)).addOnFailureListener(new ResultCallback(callback, 1));
        }
        else {
            // Before the provider resolves, callers get success with a null token, not an error.
            callback.onSuccess(null);
        }
    }
}
