/*
 * Decodes a Base64 string into a bitmap, draws it scaled to fit and centered, and zooms on pinch
 * gestures by scaling the whole view. onDraw rebuilds the fit matrix on every pass, so zoom never
 * enters the matrix; it lives in the view's scaleX and scaleY. Every touch event goes to the scale
 * detector and is consumed.
 */
package com.solrabex.zenratro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {

    private Bitmap bitmap;
    private Paint paint;
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Cumulative pinch factor, kept between 0.1 and 10 by the listener.
     */
    private float zoom = 1.0f;
    private boolean firstDraw = true;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        paint = new Paint();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A bitmap is drawn once, below, with this view's own matrix; the base view draws only
        // when there is none.
        if (bitmap == null) super.onDraw(canvas);
        if (bitmap != null) {
            matrix.reset();
            // Calculate the scale factor that fits the image
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // The smaller ratio keeps the whole image inside the view; a 400x200 bitmap in an
            // 800x800 view gives min(2.0, 4.0) = 2.0, drawn as 800x400.
            float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
            matrix.setScale(scale, scale);

            // Center the image on the first draw
            if (firstDraw) {
                // Continuing the example, dx = (800 - 800) / 2 = 0 and dy = (800 - 400) / 2 = 200.
                float dx = (getWidth() - (imageWidth * scale)) / 2.0f;
                float dy = (getHeight() - (imageHeight * scale)) / 2.0f;
                matrix.postTranslate(dx, dy);
                firstDraw = false;
            } else {
                // Identity scale, zoom is applied through the view's scale; keep the image centered
                matrix.postScale(1.0f, 1.0f);
                // Uses the same centering offsets as the first draw, so every redraw places the
                // image identically.
                matrix.postTranslate((viewWidth - imageWidth * scale) / 2.0f, (viewHeight - imageHeight * scale) / 2.0f);
            }

            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture arriving at the detector; no clicks or
        // scrolls pass through.
        return true;
    }

    public void setBitmap(final String base64Image) {
        // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException here.
        byte[] decodedBytes = Base64.decode(base64Image, 0);
        // decodeByteArray returns null for bytes it cannot decode, after which onDraw falls back
        // to the base view.
        bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        setImageBitmap(bitmap);
        invalidate();
    }

    // Scale listener to handle pinch gestures
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply across events, e.g. 1.0 × 1.5 = 1.5, then 1.5 × 0.5 = 0.75.
            zoom *= detector.getScaleFactor();

            // Limit the zoom range
            zoom = Math.max(0.1f, Math.min(zoom, 10.0f));

            // The view scales around its pivot, which is its center by default.
            setScaleX(zoom);
            setScaleY(zoom);

            return true;
        }
    }
}
