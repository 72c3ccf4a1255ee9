/*
 * Works out the frame on every draw from the current size, 8% in from each edge. It then shades
 * the area between the view bounds and the frame and strokes a 2dp border around the frame.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Drawn over the camera preview: the frame the photo's subject should fill, with the area outside
 * it dimmed.
 */
class FrameOverlay extends View {

    private final Paint shade = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final Path outside = new Path();

    FrameOverlay(Context context) {
        super(context);
        shade.setColor(0x88000000);
        border.setColor(0xffffffff);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float marginX = getWidth() * 0.08f;
        float marginY = getHeight() * 0.08f;
        frame.set(marginX, marginY, getWidth() - marginX, getHeight() - marginY);
        outside.reset();
        // With even-odd fill, the frame rectangle inside the full rectangle becomes a hole, so
        // only the margin is shaded; a 1000x2000 view gives a frame from (80,160) to (920,1840).
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, shade);
        canvas.drawRect(frame, border);
    }
}
