/*
 * Returns a View's alpha, scale, translation and rotation to identity and recentres its pivot, so
 * a reused animated view starts from neutral.
 */
package app.anim;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewResetHelper {

    // Sets the view's properties back to fixed values and clears its animator.
    public static void  reset(View view) {
        view.setAlpha(1f);
        view.setScaleY(1f);
        view.setScaleX(1f);
        view.setTranslationY(0f);
        view.setTranslationX(0f);
        view.setRotation(0f);
        view.setRotationY(0f);
        view.setRotationX(0f);
        // Integer division, so a measured height of 101 gives a pivot of 50; an unmeasured view
        // gets 0.
        view.setPivotY(view.getMeasuredHeight() / 2);
        view.setPivotX(view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator(null).setStartDelay(0L);
    }

}
