/*
 * ViewPager whose swiping a layout attribute can turn off; when off it neither intercepts nor
 * handles touches, so pages change only through code such as setCurrentItem.
 */
package com.solrabex.zenratro.components.zenratro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.attrs.StyleableIds;

public class ZenratroViewPager extends ViewPager {

    // Horizontal scroll is disabled if false
    private boolean swipeEnabled;

    public ZenratroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.attrIds26);
        try {
            // When the attribute is absent, swiping stays enabled.
            this.swipeEnabled = a.getBoolean(0, true);
        } finally {
            a.recycle();
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        // Returning false leaves touch events to the child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }
        // Returning false on the down event also stops the rest of that gesture from reaching this
        // view.
        return false;
    }

}
