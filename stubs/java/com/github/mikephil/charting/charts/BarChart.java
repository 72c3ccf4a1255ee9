// A small stand-in for the chart library, written for this app's calls: stacked bars, one per entry, with
// each part's value inside it, y labels at the left (and right) and x labels from the x axis formatter
// below. A tap selects a bar; a pinch zooms along x only and a drag pans; both reach the gesture
// listener. No grid, no bar shadow, no pinch zoom of both axes together.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Keeps the x zoom as one scale and a pixel pan and redraws everything in onDraw from them. The
 * library's default double-tap zoom, fling glide and tap-to-clear selection are left out.
 */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private OnChartValueSelectedListener selectedListener;
    private OnChartGestureListener gestureListener;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private MotionEvent currentEvent;
    private boolean scaleYEnabled = true;
    private boolean highlightFullBarEnabled;
    private boolean fitBars;
    private float xMin;
    /** x zoom (1 shows the whole range) and the pan of the zoomed bars in pixels (0 or less). */
    private float scale = 1f;
    private float translate;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                select(e.getX());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap only reaches the listener here, while the library by default also
                // zooms in on a double tap.
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // No glide follows a fling here, while the library by default lets a drag slow
                // down after the finger lifts.
                lastGesture = ChartGesture.FLING;
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleGestures.isInProgress()) return false;
                lastGesture = ChartGesture.DRAG;
                translate -= distanceX;
                clampTranslate();
                invalidate();
                if (gestureListener != null) gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                lastGesture = ChartGesture.X_ZOOM;
                float newScale = Math.max(1f, scale * detector.getScaleFactor());
                float focus = detector.getFocusX() - content.left;
                translate = focus - (focus - translate) * newScale / scale;
                scale = newScale;
                clampTranslate();
                invalidate();
                if (gestureListener != null) gestureListener.onChartScale(currentEvent, detector.getScaleFactor(), 1f);
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectedListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** The stand-in zooms along x only, whatever this says. */
    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    /** The stand-in always selects and marks the whole bar. */
    public boolean isHighlightFullBarEnabled() {
        return highlightFullBarEnabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored here, while the library fills the area behind the grid with a background colour when
     * this is on.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    /**
     * Ignored here, so values always sit inside each stacked part, while the library puts them
     * above the bar when this is true.
     */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** Widens the x range by half a bar on each side, so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        calcXRange();
    }

    @Override
    public void setData(BarData data) {
        super.setData(data);
        calcXRange();
    }

    /** The x zoom, as the screen reads it to know how many days show. */
    @Override
    public float getScaleX() {
        return scale;
    }

    private void calcXRange() {
        if (data == null) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                min = Math.min(min, e.getX());
                max = Math.max(max, e.getX());
            }
        }
        float pad = fitBars ? data.getBarWidth() / 2 : 0f;
        xMin = min - pad;
        xAxis.mAxisRange = max + pad - xMin;
    }

    private float toPixelX(float x) {
        return content.left + translate + (x - xMin) / xAxis.mAxisRange * content.width() * scale;
    }

    private void clampTranslate() {
        translate = Math.min(0f, Math.max(content.width() * (1 - scale), translate));
    }

    private void select(float pixelX) {
        BarEntry hit = null;
        if (data != null) {
            float half = data.getBarWidth() / xAxis.mAxisRange * content.width() * scale / 2;
            for (IBarDataSet set : data.getDataSets()) {
                for (BarEntry e : set.getEntries()) {
                    if (Math.abs(pixelX - toPixelX(e.getX())) <= half) hit = e;
                }
            }
        }
        // A second tap on the bar that is already selected keeps it selected here, while the
        // library then clears the selection and calls onNothingSelected.
        highlightValues(hit == null ? null : new Highlight(hit.getX()));
        if (selectedListener == null) return;
        if (hit == null) selectedListener.onNothingSelected();
        else selectedListener.onValueSelected(hit, highlight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gestureListener != null) {
            gestureListener.onChartGestureStart(event, lastGesture);
        }
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float yMax = 0f;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) yMax = Math.max(yMax, e.getY());
        }
        // Y labels at a round step, about five of them.
        float yMin = axisLeft.getAxisMinimum();
        float rawStep = Math.max(yMax - yMin, 1f) / 5;
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(rawStep)));
        float unit = rawStep / magnitude;
        float step = (unit <= 1 ? 1 : unit <= 2 ? 2 : unit <= 5 ? 5 : 10) * magnitude;
        float yTop = yMin + (float) Math.ceil((Math.max(yMax, yMin + step) - yMin) / step) * step;

        float pad = dp(4f);
        float leftWidth = axisWidth(axisLeft, yTop), rightWidth = axisWidth(axisRight, yTop);
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        content.set(leftWidth + pad, dp(axisLeft.getTextSize()) / 2 + pad, getWidth() - rightWidth - pad,
                getHeight() - textPaint.getTextSize() - 2 * pad - dp(extraOffsets.bottom));
        clampTranslate();

        for (float v = yMin; v <= yTop + step / 2; v += step) {
            float y = content.bottom - (v - yMin) / (yTop - yMin) * content.height();
            drawAxisLabel(canvas, axisLeft, v, content.left - pad, y, Paint.Align.RIGHT);
            // The right labels reuse the left axis minimum and step here, while in the library the
            // right axis keeps its own minimum and range.
            drawAxisLabel(canvas, axisRight, v, content.right + pad, y, Paint.Align.LEFT);
        }

        float half = data.getBarWidth() / xAxis.mAxisRange * content.width() * scale / 2;
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        canvas.clipRect(content);
        for (IBarDataSet set : data.getDataSets()) {
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setColor(set.getValueTextColor());
            for (BarEntry e : set.getEntries()) {
                float x = toPixelX(e.getX());
                float sum = 0f, bottom = content.bottom;
                float[] vals = e.getYVals();
                for (int j = 0; j < vals.length; j++) {
                    sum += vals[j];
                    float top = content.bottom - (sum * phaseY - yMin) / (yTop - yMin) * content.height();
                    barPaint.setColor(set.getColor(j));
                    canvas.drawRect(x - half, top, x + half, bottom, barPaint);
                    if (bottom - top >= textPaint.getTextSize()) {
                        canvas.drawText(set.getValueFormatter().getFormattedValue(vals[j]), x,
                                (top + bottom) / 2 + textPaint.getTextSize() / 3, textPaint);
                    }
                    bottom = top;
                }
                if (highlight != null && highlight.getX() == e.getX()) {
                    // A fixed translucent black covers the selected bar here, instead of the data
                    // set's highlight colour that the library uses.
                    barPaint.setColor(Color.argb(100, 0, 0, 0));
                    canvas.drawRect(x - half, bottom, x + half, content.bottom, barPaint);
                }
            }
        }
        canvas.restore();

        // One x label under each bar, skipping those that would overlap the last one drawn or lie
        // closer to it than the granularity.
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setColor(xAxis.getTextColor());
        float lastRight = -Float.MAX_VALUE, lastX = -Float.MAX_VALUE;
        float labelY = content.bottom + pad + textPaint.getTextSize();
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float x = toPixelX(e.getX());
                String label = xAxis.getValueFormatter().getFormattedValue(e.getX());
                float w = textPaint.measureText(label);
                if (x < content.left || x > content.right || x - w / 2 < lastRight + pad
                        || e.getX() - lastX < xAxis.getGranularity()) continue;
                canvas.drawText(label, x, labelY, textPaint);
                lastRight = x + w / 2;
                lastX = e.getX();
            }
        }
    }

    private float axisWidth(AxisBase axis, float yTop) {
        if (!axis.isEnabled()) return 0f;
        textPaint.setTextSize(dp(axis.getTextSize()));
        return textPaint.measureText(axis.getValueFormatter().getFormattedValue(yTop));
    }

    private void drawAxisLabel(Canvas canvas, AxisBase axis, float value, float x, float y, Paint.Align align) {
        if (!axis.isEnabled()) return;
        textPaint.setTextSize(dp(axis.getTextSize()));
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(align);
        canvas.drawText(axis.getValueFormatter().getFormattedValue(value), x, y + textPaint.getTextSize() / 3, textPaint);
    }
}
