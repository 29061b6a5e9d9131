/*
 * Holds only static forwarders: each method passes its arguments to the method of y1_2 with the
 * same letter, returning its result where there is one.
 */
package h4;

import java.util.concurrent.CancellationException;

public final class x1_2 {
    public static final x_2 a(u1_2 job) {
        return y1_2.a(job);
    }

    public static x_2 b(u1_2 job, int flags, Object marker) {
        return y1_2.b(job, flags, marker);
    }

    public static final void c(q3.g_2 context, CancellationException cause) {
        y1_2.c(context, cause);
    }

    public static final void d(u1_2 job) {
        y1_2.d(job);
    }

    public static final void e(q3.g_2 context) {
        y1_2.e(context);
    }
}
