package callbacks;

import j4.u_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import p4.m0_2;

/**
 * Deferred provider decorator
 */
public class DeferredProvider implements m0_2 {

    public final d5.a_2<f4.a_2> provider;
    public final AtomicReference<f4.a_2> cachedProvider;

    /**
     * Registers at construction, so cachedProvider fills in once the provider resolves. Until then
     * it stays null.
     */
    public DeferredProvider(d5.a_2<f4.a_2> internalProvider) {
        this.provider = internalProvider;
        this.cachedProvider = new AtomicReference<>();
        ActivityCallback cb = new ActivityCallback(this);
        ((u_2)internalProvider).a(cb);
    }

    @Override
    public void a(ExecutorService executor, m0_2.b_2 callback) {
        // Kind 0 makes the callback register again as kind 1 once the provider resolves.
        ProviderReadyCallback cb = new ProviderReadyCallback(executor, callback, 0);
        ((u_2)provider).a(cb);
    }

    @Override
    public void b(boolean dis, m0_2.a_2 callback) {
        // Before the provider is ready, the callback gets null at once instead of waiting.
        f4.a_2 internal = cachedProvider.get();
        if (internal != null) {
            internal.b(dis).e(new callbacks.ResultCallback(callback, 0)).c(new ResultCallback(callback, 1));
        }
        else {
            ((p4.e_2) callback).a(null);
        }
    }
}
