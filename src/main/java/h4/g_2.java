/*
 * Holds only static forwarders: each method passes its arguments unchanged to a method of i_2 or
 * h_2 and returns that result. The a/b and c/d pairs take a scope, a context, a start value and a
 * block, and b and d add an int flags argument and an Object marker.
 */
package h4;

public final class g_2 {
    public static final <T> t0_2<T> a(l0_2 scope, q3.g_2 context, n0_2 start,
            x3.p_2<? super l0_2, ? super q3.d_2<? super T>, ? extends Object> block) {
        return i_2.a(scope, context, start, block);
    }

    public static t0_2 b(l0_2 scope, q3.g_2 context, n0_2 start, x3.p_2 block, int flags, Object marker) {
        return i_2.b(scope, context, start, block, flags, marker);
    }

    public static final u1_2 c(l0_2 scope, q3.g_2 context, n0_2 start,
            x3.p_2<? super l0_2, ? super q3.d_2<? super n3.p_2>, ? extends Object> block) {
        return i_2.c(scope, context, start, block);
    }

    public static u1_2 d(l0_2 scope, q3.g_2 context, n0_2 start, x3.p_2 block, int flags, Object marker) {
        return i_2.d(scope, context, start, block, flags, marker);
    }

    /**
     * e and f forward to h_2 with only a context and a block; g forwards to i_2.e and also passes
     * a continuation.
     */
    public static final <T> T e(q3.g_2 context, x3.p_2<? super l0_2, ? super q3.d_2<? super T>, ? extends Object> block) {
        return h_2.a(context, block);
    }

    public static Object f(q3.g_2 context, x3.p_2 block, int flags, Object marker) {
        return h_2.b(context, block, flags, marker);
    }

    public static final <T> Object g(q3.g_2 context, x3.p_2<? super l0_2, ? super q3.d_2<? super T>, ? extends Object> block,
            q3.d_2<? super T> continuation) {
        return i_2.e(context, block, continuation);
    }
}
