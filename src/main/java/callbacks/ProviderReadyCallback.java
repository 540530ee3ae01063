package callbacks;

import java.util.concurrent.ExecutorService;

import p4.m0_2;

public final class ProviderReadyCallback implements d5.a_2.a_3{
    public final int kind;
    public final ExecutorService executor;
    public final m0_2.b_2 callback;

    public ProviderReadyCallback(ExecutorService executor, m0_2.b_2 callback, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void d(d5.b_2 provider) {
        // Kind 0 waits for the f4 provider, then registers a copy of itself as kind 1. Every other
        // kind, including 2, hands an ExecutorListener to the i4 provider.
        switch (this.kind) {
            case 0:
                ((f4.a_2)provider.get()).a(new ProviderReadyCallback(this.executor, this.callback, 1));
                return;
            default:
                ((i4.b_2)provider.get()).a(new callbacks.ExecutorListener(this.executor, this.callback));
                return;
        }
    }
}
