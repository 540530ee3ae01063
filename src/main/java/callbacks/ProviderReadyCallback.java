package callbacks;

import com.google.firebase.appcheck.AppCheckTokenResult;
import com.google.firebase.appcheck.interop.AppCheckTokenListener;
import com.google.firebase.appcheck.interop.InternalAppCheckTokenProvider;
import com.google.firebase.auth.internal.InternalAuthProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.concurrent.ExecutorService;

import com.google.firebase.database.core.TokenProvider;

public final class ProviderReadyCallback implements Deferred.DeferredHandler, AppCheckTokenListener {
    public final int kind;
    public final ExecutorService executor;
    public final TokenProvider.TokenChangeListener callback;

    public ProviderReadyCallback(ExecutorService executor, TokenProvider.TokenChangeListener callback, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void handle(Provider provider) {
        // Kind 0 waits for the app-check provider, then registers a copy of itself as kind 1. Every other
        // kind, including 2, hands an ExecutorListener to the auth provider.
        switch (this.kind) {
            case 0:
                ((InternalAppCheckTokenProvider)provider.get()).addAppCheckTokenListener(new ProviderReadyCallback(this.executor, this.callback, 1));
                return;
            default:
                ((InternalAuthProvider)provider.get()).addIdTokenListener(new ExecutorListener(this.executor, this.callback));
                return;
        }
    }

    @Override
    public void onAppCheckTokenChanged(AppCheckTokenResult tokenResult) {
        // Kind 1: each new token reaches the callback on the given executor.
        this.executor.execute(() -> this.callback.onTokenChange(tokenResult.getToken()));
    }
}
