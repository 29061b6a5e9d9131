package com.solrabex.zenratro.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solrabex.zenratro.AppTestBase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Drawing on a picture: strokes land on the copy, reset brings the original back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest extends AppTestBase {

    @Test
    public void strokeDrawsOnTheCopyAndResetRestoresTheOriginal() {
        CanvasView view = new CanvasView(RuntimeEnvironment.getApplication(), null);
        Bitmap white = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        view.setCanvasBitmap(white);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        touch(view, MotionEvent.ACTION_DOWN, 10, 50);
        touch(view, MotionEvent.ACTION_MOVE, 90, 50);

        assertEquals(Color.RED, view.getDrawnBitmap().getPixel(50, 50));
        assertEquals(Color.WHITE, white.getPixel(50, 50));
        view.resetCanvas();
        assertNotEquals(Color.RED, view.getDrawnBitmap().getPixel(50, 50));
        assertEquals(Color.WHITE, view.getDrawnBitmap().getPixel(50, 50));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }
}
