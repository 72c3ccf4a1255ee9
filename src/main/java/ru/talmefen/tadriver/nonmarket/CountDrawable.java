/*
 * Draws a number centred in a pill-shaped box. The constructor fixes the text, colours and
 * intrinsic size, and draw fills whatever bounds it is given, with a corner radius of half their
 * height. Alpha and colour filter apply to both paints together.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The count badge of the orders filter buttons: the number in a rounded box, 20dp high, as wide
 * as the number needs.
 */
class CountDrawable extends Drawable {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int height;
    private final int width;

    CountDrawable(Context ctx, int textColor, int bgColor, int count) {
        float density = ctx.getResources().getDisplayMetrics().density;
        text = String.valueOf(count);
        bgPaint.setColor(bgColor);
        textPaint.setColor(textColor);
        textPaint.setTextSize(13 * density);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        height = Math.round(20 * density);
        // The width is the text width plus 6dp on each side, but never less than the height, so a
        // single digit gives a circle; at density 2 the height is 40 px, and text 30 px wide gives
        // max(40, 54) = 54.
        width = Math.max(height, Math.round(textPaint.measureText(text) + 12 * density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF box = new RectF(bounds);
        float radius = box.height() / 2;
        canvas.drawRoundRect(box, radius, radius, bgPaint);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // drawText takes a baseline, so half the measured text height is added to the centre to
        // centre the digits vertically.
        canvas.drawText(text, box.centerX(), box.centerY() + textBounds.height() / 2f, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        bgPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bgPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The result is translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
