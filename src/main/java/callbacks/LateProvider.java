package callbacks;

import j4.u_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import p4.m0_2;

/**
 * LateProvider provider decorator
 */
public class LateProvider implements m0_2 {

    public final d5.a_2<i4.b_2> provider;
    public final AtomicReference<i4.b_2> cachedProvider;

    /**
     * Registers at construction, so cachedProvider fills in once the provider resolves. Until then
     * it stays null.
     */
    public LateProvider(d5.a_2<i4.b_2> internalProvider) {
        this.provider = internalProvider;
        this.cachedProvider = new AtomicReference<>();
        ActivityCallback cb = new ActivityCallback(this);
        ((u_2)internalProvider).a(cb);
    }

    @Override
    public void a(ExecutorService executor, m0_2.b_2 callback) {
        // Kind 2 falls to the default branch, which attaches an ExecutorListener directly.
        ProviderReadyCallback cb = new ProviderReadyCallback(executor, callback, 2);
        ((u_2)provider).a(cb);
    }

    @Override
    public void b(boolean dis, m0_2.a_2 callback) {
        // Before the provider is ready, the callback gets null at once instead of waiting.
        i4.b_2 internal = cachedProvider.get();
        if (internal != null) {
            internal.b(dis).e(new callbacks.ResultCallback(callback, 2)).c(new ResultCallback(callback, 3));
        }
        else {
            ((p4.e_2) callback).a(null);
        }
    }
}
