/*
 * Final class whose four static methods each forward their arguments to a static method of c_2 or
 * d_2 and return its result unchanged.
 */
package r3;

import x3.l_2;
import x3.p_2;

public final class b_2 extends d_2 {

    public static q3.d_2 a(l_2 callback, q3.d_2 model) {
        return c_2.a(callback, model);
    }

    public static q3.d_2 b(p_2 target, Object source, q3.d_2 model) {
        return c_2.b(target, source, model);
    }

    public static q3.d_2 c(q3.d_2 model) {
        return c_2.c(model);
    }

    /**
     * Qualified as d_2.d() because this static d() hides the inherited one, so an unqualified call
     * would recurse.
     */
    public static Object d() {
        return d_2.d();
    }

}
