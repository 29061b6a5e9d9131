package app.anim;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewResetHelper {

    // Sets the view's properties back to fixed values and clears its animator.
    public static void  reset(View view) {
        ViewCompat.h0(view, 1f);
        ViewCompat.B0(view, 1f);
        ViewCompat.A0(view, 1f);
        ViewCompat.F0(view, 0f);
        ViewCompat.E0(view, 0f);
        ViewCompat.x0(view, 0f);
        ViewCompat.z0(view, 0f);
        ViewCompat.y0(view, 0f);
        // Integer division of the measured size, e.g. 101 gives 50; both sizes are 0 before the
        // view is measured.
        ViewCompat.v0(view, view.getMeasuredHeight() / 2);
        ViewCompat.u0(view, view.getMeasuredWidth() / 2);
        ViewCompat.b(view).k(null).n(0L);
    }

}
