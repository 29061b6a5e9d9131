/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu:library), which no registry here
 * serves. A plain side menu, with only the members the app calls:
 * attachToActivity(activity, SLIDING_CONTENT) moves the activity's content view into this
 * container, setMenu(layout) inflates the menu over the content at the left edge, and toggle()
 * shows or hides it at once (no slide animation, no dragging, so touch mode and fade settings
 * change nothing). While the menu shows, a strip of the content as wide as the behind offset
 * stays visible, the shadow is drawn along the menu's right edge, and a tap on that strip closes
 * the menu unless sliding is disabled.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private boolean slidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Only LEFT is provided. */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("only SlidingMenu.LEFT is provided by this stand-in");
        }
    }

    /** Accepted for the API; this stand-in opens only through toggle, never by dragging. */
    public void setTouchModeAbove(int mode) {
    }

    /** Accepted for the API; there is no slide, so nothing fades. */
    public void setFadeEnabled(boolean enabled) {
    }

    /** When false, a tap on the visible content strip no longer closes the menu. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getContext().getDrawable(resId);
        invalidate();
    }

    /** Width of the content strip left visible beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            menu.setLayoutParams(menuParams());
        }
    }

    /** Puts the activity's content view into this container, in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("only SLIDING_CONTENT is provided by this stand-in");
        }
        if (getParent() != null) {
            throw new IllegalStateException("this SlidingMenu is already attached");
        }
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        if (content != null) {
            contentParent.removeView(content);
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout over the content, hidden until toggled. */
    public void setMenu(int layoutResId) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        // keeps touches on the menu's empty parts from reaching the content below it
        menu.setClickable(true);
        menu.setVisibility(GONE);
        addView(menu, menuParams());
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == VISIBLE;
    }

    /** Shows the menu when hidden, hides it when shown; there is no animation either way. */
    public void toggle(boolean animate) {
        if (menu != null) {
            menu.setVisibility(isMenuShowing() ? GONE : VISIBLE);
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onContentStrip(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!onContentStrip(event)) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            toggle(false);
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isMenuShowing() && shadow != null && shadowWidth > 0) {
            int edge = menu.getRight();
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }

    private boolean onContentStrip(MotionEvent event) {
        return slidingEnabled && isMenuShowing() && event.getX() >= menu.getRight();
    }

    private LayoutParams menuParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT);
        params.rightMargin = behindOffset;
        return params;
    }
}
