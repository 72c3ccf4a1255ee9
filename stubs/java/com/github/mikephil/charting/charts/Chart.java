// A small stand-in for the chart library, written for this app's calls: what the pie and the bar chart
// share (data, the grow-in animation, the selected bar, extra offsets). No description or legend is drawn.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<D> extends View {
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    /** In dp. */
    protected final RectF extraOffsets = new RectF();
    protected D data;
    protected Highlight highlight;
    /** Part of each value drawn, 0 to 1, while animateY runs. */
    protected float phaseY = 1f;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
        invalidate();
    }

    public void highlightValues(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets.set(left, top, right, bottom);
    }

    public void setExtraBottomOffset(float offset) {
        extraOffsets.bottom = offset;
    }

    public void animateY(int durationMillis, Easing easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
