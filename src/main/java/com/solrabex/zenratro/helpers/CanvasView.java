/*
 * Lets the user draw strokes, red by default, over a picture. setCanvasBitmap keeps an untouched
 * original and a mutable copy that a Canvas paints into. onDraw fits the copy into the view,
 * centred, and records that rectangle. onTouchEvent uses the rectangle to map finger positions
 * back to bitmap pixels and draws line segments between successive points. resetCanvas restores
 * the copy from the original.
 */
package com.solrabex.zenratro.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CanvasView extends View {
    private Bitmap drawnBitmap;
    private Paint paint;
    private Canvas canvas;
    private Bitmap originalBitmap;
    private float lastX, lastY;
    /**
     * The width is in bitmap pixels, so it shows scaled on screen: at scale 0.5 the default of 15
     * appears about 7.5 px wide.
     */
    private int strokeWidth = 15;
    private RectF bitmapRect;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void resetCanvas() {
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (originalBitmap != null) {
                // A fresh mutable copy of the original replaces the drawn bitmap, discarding every
                // stroke, and the canvas is rebuilt around it.
                drawnBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                canvas = new Canvas(drawnBitmap);
            }

            invalidate();
        }
    }

    /**
     * Returns the live bitmap that strokes are painted into, at full bitmap resolution; it is null
     * until a non-null bitmap has been set.
     */
    public Bitmap getDrawnBitmap() {
        return drawnBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawnBitmap != null) {
            // Ölçêkirina bitmap û centralkirina wê
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            float bitmapWidth = originalBitmap.getWidth();
            float bitmapHeight = originalBitmap.getHeight();

            // Fit-inside scaling: a 2160x1440 bitmap in a 1080x1920 view gives scale min(0.5,
            // 1.33) = 0.5, a size of 1080x720, left 0 and top 600. A touch at (540, 960) then maps
            // to bitmap point (1080, 720).
            float scale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
            float scaledWidth = bitmapWidth * scale;
            float scaledHeight = bitmapHeight * scale;
            float left = (viewWidth - scaledWidth) / 2;
            float top = (viewHeight - scaledHeight) / 2;

            bitmapRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
            canvas.drawBitmap(drawnBitmap, null, bitmapRect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Touches are not consumed until a bitmap has been set and at least one draw has computed
        // bitmapRect.
        if (bitmapRect == null || originalBitmap == null) {
            return false;
        }

        // Koordînatên li ser bitmap bibînin
        float bitmapX = (x - bitmapRect.left) / bitmapRect.width() * originalBitmap.getWidth();
        float bitmapY = (y - bitmapRect.top) / bitmapRect.height() * originalBitmap.getHeight();

        switch (event.getAction()) {
            // Returning true on down is what makes Android deliver the following move events; the
            // down itself only records the start point.
            case MotionEvent.ACTION_DOWN:
                lastX = bitmapX;
                lastY = bitmapY;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (canvas != null) {
                    canvas.drawLine(lastX, lastY, bitmapX, bitmapY, paint);
                    lastX = bitmapX;
                    lastY = bitmapY;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                return true;
        }

        return false;
    }

    /**
     * Both are copies, so the caller's bitmap is never drawn on. A null bitmap leaves the current
     * state unchanged.
     */
    public void setCanvasBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            drawnBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            originalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(drawnBitmap);
        }
    }

    public void setDrawColor(int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
        paint.setStrokeWidth(width);
    }
}
