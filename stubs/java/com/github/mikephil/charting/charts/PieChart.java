// A small stand-in for the chart library, written for this app's calls: a pie (a ring when the hole is
// on) with its values outside the slices and a centre text. It draws no entry labels and no transparent
// circle, and it does not turn under the finger.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Has no touch handling, so a tap neither selects a slice nor pulls it out, as it does in the
 * library.
 */
public class PieChart extends Chart<PieData> {
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean drawCenterText = true;
    private boolean drawHole = true;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    /** Degrees clockwise from three o'clock where the first slice starts. */
    private float rotationAngle = 270f;
    /** Radius of the hole in percent of the pie's radius. */
    private float holeRadius = 50f;
    private CharSequence centerText;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        slicePaint.setStyle(Paint.Style.STROKE);
        holePaint.setColor(Color.WHITE);
        centerPaint.setTextSize(dp(12f));
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
        invalidate();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return drawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holePaint.setColor(color);
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Values are then given to the formatter as percent of the total. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setEntryLabelColor(int color) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float left = dp(extraOffsets.left), top = dp(extraOffsets.top);
        float width = getWidth() - left - dp(extraOffsets.right);
        float height = getHeight() - top - dp(extraOffsets.bottom);
        float cx = left + width / 2, cy = top + height / 2;
        valuePaint.setTextSize(dp(set.getValueTextSize()));
        valuePaint.setColor(set.getValueTextColor());
        linePaint.setColor(set.getValueLineColor());
        // Room is left around the pie for the value lines and the values.
        float radius = (Math.min(width, height) / 2 - valuePaint.getTextSize()) / (1 + set.getValueLinePart1Length());
        if (radius <= 0) return;
        float ring = drawHole ? radius * (1 - holeRadius / 100) : radius;
        float arcRadius = radius - ring / 2;
        RectF oval = new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        slicePaint.setStrokeWidth(ring);
        float gap = entries.size() > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
        float total = 0f;
        for (PieEntry e : entries) total += e.getY();

        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float value = entries.get(i).getY();
            float sweep = value / total * 360f * phaseY;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + gap / 2, Math.max(0f, sweep - gap), false, slicePaint);

            double mid = Math.toRadians(angle + sweep / 2);
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            // Only the first, outward segment of the value line is drawn, and the second-part
            // length is ignored. The library by default puts values inside the slices, not on
            // lines outside them.
            float lineEnd = radius * (1 + set.getValueLinePart1Length());
            canvas.drawLine(cx + radius * cos, cy + radius * sin, cx + lineEnd * cos, cy + lineEnd * sin, linePaint);
            String text = set.getValueFormatter().getFormattedValue(usePercentValues ? value / total * 100f : value);
            valuePaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(text, cx + lineEnd * cos, cy + lineEnd * sin + valuePaint.getTextSize() / 3, valuePaint);
            angle += sweep;
        }

        if (drawHole) canvas.drawCircle(cx, cy, radius - ring, holePaint);
        if (drawCenterText && centerText != null) {
            int textWidth = (int) (2 * (drawHole ? radius - ring : radius) * 0.9f);
            if (textWidth <= 0) return;
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), centerPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(cx - textWidth / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
