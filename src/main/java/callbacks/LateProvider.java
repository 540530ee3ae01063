/*
 * Supplies auth access tokens to the database layer from a provider that may resolve later. The
 * constructor registers an ActivityCallback of kind 1, which fills cachedProvider on resolution,
 * and getToken answers with a null token until then. addTokenChangeListener uses
 * ProviderReadyCallback kind 2, which hands an ExecutorListener to the auth provider.
 */
package callbacks;

import com.google.firebase.auth.internal.InternalAuthProvider;
import com.google.firebase.inject.Deferred;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.database.core.TokenProvider;

/**
 * LateProvider provider decorator
 */
public class LateProvider implements TokenProvider {

    public final Deferred<InternalAuthProvider> provider;
    public final AtomicReference<InternalAuthProvider> cachedProvider;

    public LateProvider(Deferred<InternalAuthProvider> internalProvider) {
        this.provider = internalProvider;
        this.cachedProvider = new AtomicReference<>();
        ActivityCallback cb = new ActivityCallback(this);
        internalProvider.whenAvailable(cb);
    }

    @Override
    public void addTokenChangeListener(ExecutorService executor, TokenProvider.TokenChangeListener callback) {
        ProviderReadyCallback cb = new ProviderReadyCallback(executor, callback, 2);
        provider.whenAvailable(cb);
    }

    @Override
    public void getToken(boolean forceRefresh, TokenProvider.GetTokenCompletionListener callback) {
        InternalAuthProvider internal = cachedProvider.get();
        if (internal != null) {
            // Success goes through ResultCallback kind 2, reading a GetTokenResult; failure goes
            // through kind 3, which turns a missing API or no signed-in user into a null token and
            // other errors into onError.
            internal.getAccessToken(forceRefresh).addOnSuccessListener(new ResultCallback(callback, 2)).addOnFailureListener(new ResultCallback(callback, 3));
        }
        else {
            callback.onSuccess(null);
        }
    }
}
