/*
 * Draws one point of a route list: a filled circle at the centre of the view with a one-pixel
 * outline, plus vertical connector lines to the top and/or bottom edge, chosen by where the point
 * sits in the list. onSizeChanged works out the geometry and onDraw uses it, so nothing is drawn
 * correctly before a size is set. setType stores the new type and invalidates, which triggers a
 * redraw. All paints are built once from app color resources in every constructor.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DestinationIndicatorView extends View {
    private Paint strokePaint;
    private Paint startPaint;
    private Paint midPaint;
    private Paint endPaint;
    private int halfWidth;
    private int halfHeight;
    private int height;
    private RectF oval;
    private RectF ovalStroke;
    /**
     * SINGLE is the default, and it draws a circle with no connector lines.
     */
    private IndicatorType indicatorType = IndicatorType.SINGLE;

    public DestinationIndicatorView(Context context) {
        super(context);
        initColors();
    }

    public DestinationIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public DestinationIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    public void setType(IndicatorType type) {
        this.indicatorType = type;
        invalidate();
    }

    private void initColors() {
        strokePaint = new Paint();
        strokePaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);

        startPaint = new Paint();
        startPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationOK));
        startPaint.setStyle(Paint.Style.FILL);

        endPaint = new Paint();
        endPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationError));
        endPaint.setStyle(Paint.Style.FILL);

        midPaint = new Paint();
        midPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationMarkBg));
        midPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        halfWidth = w / 2;
        // The radius is a sixth of the width, which does not depend on height; for w = 60 and h =
        // 80 this gives halfWidth 30 and halfUnit 10, so the oval is (20, 30, 40, 50).
        int halfUnit = w / 6;
        height = h;
        halfHeight = h / 2;
        oval = new RectF(halfWidth - halfUnit, halfHeight - halfUnit, halfWidth + halfUnit, halfHeight + halfUnit);
        // This rect is one pixel larger on every side, matching the stroke width of 1, so the
        // outline sits just outside the fill.
        ovalStroke = new RectF(halfWidth - halfUnit - 1, halfHeight - halfUnit - 1, halfWidth + halfUnit + 1, halfHeight + halfUnit + 1);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The upper line is drawn only for MIDDLE and END and the lower one only for START and
        // MIDDLE. Both are drawn before the circle, so the circle covers the ends where they meet
        // it.
        if (indicatorType != IndicatorType.START && indicatorType != IndicatorType.SINGLE) {
            canvas.drawLine(halfWidth, 0, halfWidth, halfHeight, strokePaint);
        }
        if (indicatorType != IndicatorType.END && indicatorType != IndicatorType.SINGLE) {
            canvas.drawLine(halfWidth, halfHeight, halfWidth, height, strokePaint);
        }

        // MIDDLE keeps this default, because the switch does not list it.
        Paint fillPaint = midPaint;
        switch (indicatorType) {
            case START:
            case SINGLE:
                fillPaint = startPaint;
                break;
            case END:
                fillPaint = endPaint;
                break;
        }
        // The outline is drawn first and the fill on top, which keeps the fill colour uncovered.
        canvas.drawOval(ovalStroke, strokePaint);
        canvas.drawOval(oval, fillPaint);
    }

    enum IndicatorType {
        SINGLE,
        START,
        MIDDLE,
        END
    }
}
