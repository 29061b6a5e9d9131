/*
 * Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart is not served here).
 * A plain line chart: it keeps its LineData and draws each data set as a polyline of its entries,
 * scaled to the view, with the set's circles and (when enabled) values. No axes, legend,
 * description, dragging or zooming are drawn or done; their settings are only kept. A tap
 * highlights the nearest entry and the marker, if set, is drawn at it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private IMarker marker;
    private LineData data;
    private float minX, maxX, minY, maxY;
    private Entry highlighted;
    private Highlight highlight;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public LineData getData() {
        return data;
    }

    /** Replaces the data, drops any highlight and recomputes the value ranges. */
    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        highlight = null;
        notifyDataSetChanged();
    }

    /** Recomputes the x and y ranges the entries are scaled from. */
    public void notifyDataSetChanged() {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(pixelX(e.getX()), pixelY(e.getY()));
                } else {
                    path.lineTo(pixelX(e.getX()), pixelY(e.getY()));
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(9f * dp);
            for (int i = 0; i < set.getEntryCount(); i++) {
                drawPoint(canvas, set, set.getEntryForIndex(i), dp);
            }
        }
        if (marker != null && highlighted != null) {
            marker.refreshContent(highlighted, highlight);
            marker.draw(canvas, pixelX(highlighted.getX()), pixelY(highlighted.getY()));
        }
    }

    /** A tap highlights the entry nearest to it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            highlightNearest(event.getX(), event.getY());
            invalidate();
        }
        return true;
    }

    private void drawPoint(Canvas canvas, ILineDataSet set, Entry e, float dp) {
        float x = pixelX(e.getX());
        float y = pixelY(e.getY());
        float radius = set.getCircleRadius();
        if (set.isDrawCirclesEnabled()) {
            paint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, radius * dp, paint);
            float hole = set.getCircleHoleRadius();
            // as in the library, a hole is drawn only when it fits inside the circle
            if (set.isDrawCircleHoleEnabled() && hole > 0f && hole < radius) {
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, hole * dp, paint);
            }
        }
        if (set.isDrawValuesEnabled()) {
            paint.setColor(set.getColor());
            canvas.drawText(String.valueOf(e.getY()), x, y - (radius + 2f) * dp, paint);
        }
    }

    /**
     * Any tap highlights the entry with the least straight-line pixel distance across all sets,
     * and tapping the same entry again keeps it highlighted. MPAndroidChart instead clears the
     * highlight when the same entry is tapped a second time.
     */
    private void highlightNearest(float touchX, float touchY) {
        List<ILineDataSet> sets = data.getDataSets();
        float best = Float.MAX_VALUE;
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance = (float) Math.hypot(pixelX(e.getX()) - touchX, pixelY(e.getY()) - touchY);
                if (distance < best) {
                    best = distance;
                    highlighted = e;
                    highlight = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
    }

    /** Space kept free around the lines so circles at the edges stay inside the view. */
    private float inset() {
        return 12f * getResources().getDisplayMetrics().density;
    }

    private float pixelX(float x) {
        float width = getWidth() - 2f * inset();
        float range = maxX - minX;
        return inset() + (range > 0f ? (x - minX) / range * width : width / 2f);
    }

    private float pixelY(float y) {
        float height = getHeight() - 2f * inset();
        float range = maxY - minY;
        return getHeight() - inset() - (range > 0f ? (y - minY) / range * height : height / 2f);
    }
}
