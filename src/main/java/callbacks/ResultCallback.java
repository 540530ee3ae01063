package callbacks;

import g4.n_2;

import java.util.concurrent.ScheduledExecutorService;

import p4.m0_2;

/**
 * Kinds 0 and 1 come from DeferredProvider, kinds 2 and 3 from LateProvider. The even kinds are
 * used for success, the odd kinds for failure.
 */
public final class ResultCallback implements v2.d_2, v2.c_2 {
    public final int kind;
    public final m0_2.a_2 callback;

    public ResultCallback(m0_2.a_2 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void b(Object result) {
        // Kind 0 expects an e4.a_2 result. Every other kind expects an n_2 result.
        switch (this.kind) {
            case 0:
                ((p4.e_2) this.callback).a(((e4.a_2)result).a());
                return;
            default:
                ((p4.e_2) this.callback).a(((n_2) result).a);
                return;
        }
    }

    @Override
    public void d(Exception e) {
        p4.e_2 listener = (p4.e_2) this.callback;
        // Kind 1 always reports the message as an error. Other kinds may turn some failures into a
        // null result.
        switch (this.kind) {
            case 1: {
                ScheduledExecutorService executor = listener.a;
                n4.c_2.a_2 requestCallback = listener.b;
                // The error is delivered on the listener's executor, not on the calling thread.
                executor.execute(new p4.d_2(requestCallback, e.getMessage(), 1));
                return;
            }
            default: {
                // these failures are reported as "no token" instead of an error
                if (e instanceof a4.b_2 || e instanceof j5.a_2) {
                    listener.a(null);
                } else {
                    ScheduledExecutorService executor = listener.a;
                    n4.c_2.a_2 requestCallback = listener.b;
                    executor.execute(new p4.d_2(requestCallback, e.getMessage(), 1));
                }
                return;
            }
        }
    }
}
