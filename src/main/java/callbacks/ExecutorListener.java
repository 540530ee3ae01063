package callbacks;

import java.util.concurrent.ExecutorService;

import p4.m0_2;

public final class ExecutorListener implements i4.a_2 {
    public final ExecutorService executor;
    public final m0_2.b_2 listener;

    public ExecutorListener(ExecutorService executor, m0_2.b_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void a(i5.b_2 result) {
        // Each result reaches the listener on the given executor, not on the notifying thread.
        this.executor.execute(new j4.i_2(this.listener, result));
    }
}
