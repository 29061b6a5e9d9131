package app.scroll;

import android.graphics.PointF;

/**
 * Simple class for managing scroll state.
 */
public class ScrollState {
    /** Current scroll position. */
    private int position = 0;
    /** Position before position last changed. */
    private int prevPosition = 0;
    /** Scroll position at the start of the current drag. */
    private int startPosition = 0;

    /** ratio of the extent to the view size */
    private float minScale = 1.2f;
    /** how much to divide the vertical drag offset by */
    private float speed = 1.7f;
    /** whether the user is touching the screen */
    private boolean touching = false;
    /** last XY of user's touch */
    private PointF touchPoint = new PointF();

    /** Limit returned by getLimit; a negative value means the view size */
    private int limit = -1;
    /** Position stored by saveCheckpoint */
    private int checkpoint = 0;
    /** The extent, derived from the scale and the view size */
    protected int extent = 0;
    /** The view size */
    private int viewSize;
    /** horizontal offset of last drag */
    private float offsetX;
    /** vertical offset of last drag */
    private float offsetY;

    protected void onDrag(float x, float y, float offsetX, float offsetY) {
        // Only the vertical offset is divided by speed. For example, 34 px at the default 1.7
        // becomes 20 px.
        setOffset(offsetX, offsetY / speed);
    }

    public final void setPosition(int newPosition) {
        // prevPosition is updated before the hook runs, so onPositionChanged sees both values.
        prevPosition = position;
        position = newPosition;
        onPositionChanged(newPosition, prevPosition);
    }

    protected void onPositionChanged(int newPosition, int prevValue) {
    }

    /**
     * Sets the view size and recomputes the extent.
     */
    public void setViewSize(int size) {
        viewSize = size;
        recomputeExtent();
    }

    /**
     * Stores the offsets of the last drag.
     */
    protected void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Set the limit; a negative value falls back to the view size
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Sets the extent and derives the scale from the view size.
     */
    public void setMinExtent(int e) {
        // Float division, so a view size of 0 gives an infinite scale. For viewSize 1000 and e 1200
        // the scale is 1.2, and a later setViewSize(1000) recomputes the extent as 1200.
        minScale = e * 1f / viewSize;
        extent = e;
    }

    /**
     * Sets the scale and derives the extent from the view size.
     */
    public void setScale(float s) {
        minScale = s;
        // The result is truncated, so 1000 × 1.2 gives 1200. The extent stays 0 until the view
        // size or scale is set.
        extent = (int)(viewSize * s);
    }

    /**
     * Set the divisor applied to the vertical drag offset.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Recomputes the extent from the scale and the view size.
     */
    protected void recomputeExtent() {
        extent = (int)(minScale * viewSize);
    }

    public void copyFrom(ScrollState other) {
        // Only positions and the view size are copied. The extent, limit, scale and checkpoint
        // keep their own values, and the extent is not recomputed.
        position = other.position;
        prevPosition = other.prevPosition;
        viewSize = other.viewSize;
    }

    /**
     * True only on the single change that crosses the extent.
     */
    public boolean hasJustReachedEnd() { return (prevPosition < getExtent()) && (position >= getExtent()); }

    public int getPosition() { return position; }
    public int getPrevPosition() { return prevPosition; }

    public int getLimit() {
        return limit < 0 ? viewSize : limit;
    }
    public int getExtent() {
        return extent;
    }
    public float getOffsetX() {
        return offsetX;
    }
    public float getOffsetY() { return offsetY; }
    public float getMinScale() { return minScale; }
    public float getSpeed() {
        return speed;
    }

    public boolean hasReachedCheckpoint() { return position >= checkpoint; }
    /**
     * True only right after the position returns to 0 from a nonzero value.
     */
    public boolean isReturning() { return (prevPosition != 0) && isAtStart(); }
    public boolean isAtStartFromRest() { return (prevPosition == 0) && isPastStart(); }
    public boolean isNegative(int position) { return position < 0; }

    public boolean hasFinishedWrap() { return (prevPosition < viewSize) && (position >= viewSize); }
    public boolean isPastStart() { return position > 0; }
    public boolean hasMoved() { return position != startPosition; }
    public boolean isAt(int pos) { return position == pos; }
    public boolean isAtStart() { return position == 0; }
    public boolean isPastLimit() { return position > getLimit(); }
    public boolean isAtExtent() { return position >= getExtent(); }
    public boolean isTouching() { return touching; }

    public final void moveTo(float x, float y) {
        // The drag offset is the change since the previous touch point, so touchDown must set the
        // starting point first.
        onDrag(x, y, x - touchPoint.x, y - touchPoint.y);
        touchPoint.set(x, y);
    }

    /**
     * Marks the start of a touch at the given point.
     */
    public void touchDown(float x, float y) {
        touching = true;
        // The start position is recorded here for hasMoved.
        startPosition = position;
        touchPoint.set(x, y);
    }

    /**
     * Marks the end of the touch.
     */
    public void touchUp() {
        touching = false;
    }

    public void saveCheckpoint() {
        checkpoint = position;
    }
}
