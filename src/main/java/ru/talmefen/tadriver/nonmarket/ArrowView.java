/*
 * Draws one downward arrow as a single stroked path: a vertical shaft between the top and bottom
 * centre, and two head strokes that meet at the bottom tip.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The arrow of the autotake hint: from the top centre down to the bottom centre, in the theme's
 * colorOnSurface.
 */
public class ArrowView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorOnSurface, tv, true);
        paint.setColor(tv.data);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3dp converted to pixels, for example 9 px at density 3.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Points are inset by the stroke width so the round caps at the top and at the tip stay
        // inside the view.
        float inset = paint.getStrokeWidth();
        float x = getWidth() / 2f;
        float bottom = getHeight() - inset;
        // The head arm length is the smaller of half the width less the inset and a third of the
        // height; for example, a 48x90 px view with a 9 px inset gives min(15, 30) = 15.
        float head = Math.min(getWidth() / 2f - inset, getHeight() / 3f);
        // The path is reused, so it is cleared on each draw.
        path.reset();
        path.moveTo(x, inset);
        path.lineTo(x, bottom);
        path.moveTo(x - head, bottom - head);
        path.lineTo(x, bottom);
        path.lineTo(x + head, bottom - head);
        canvas.drawPath(path, paint);
    }
}
