/*
 * Drives the image through one Matrix, which the view draws with in MATRIX scale type. fit resets
 * the zoom and scales the drawable to fit inside the view, centred. It runs when the drawable or
 * the view size changes, and on a double tap. Pinch and drag gestures post scale and translate
 * changes onto the same matrix. applyMatrix then shifts the matrix so the picture stays centred or
 * flush with the view's edges. scale tracks the zoom relative to the fitted size and stays between
 * 1 and MAX_SCALE.
 */
package ru.talmefen.tadriver.nonmarket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its picture and lets it be zoomed by a pinch (up to MAX_SCALE), moved by
 * a drag while zoomed, and fitted again by a double tap.
 */
public class ImageViewZoomable extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Zoom relative to the fitted picture: 1 right after fit, and at most MAX_SCALE.
     */
    private float scale = 1f;

    public ImageViewZoomable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw through the matrix given to setImageMatrix instead of its own
        // scaling.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the product stays within 1 to MAX_SCALE. At scale 3, a step
                // of 2 becomes 4/3. At scale 1, a step of 0.5 becomes 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Scaling about the focus point keeps the spot between the fingers still, before
                // applyMatrix corrects the edges.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances point opposite to the finger's move, so they are negated. While
                // the picture is unzoomed, applyMatrix recentres it and undoes the drag.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                fit();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor sets its drawable before this class's fields exist.
        if (matrix != null) {
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void fit() {
        scale = 1f;
        Drawable d = getDrawable();
        // When there is no drawable, or the drawable has no intrinsic size, the matrix falls back
        // to identity.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            matrix.reset();
        } else {
            // CENTER scales uniformly so the whole drawable fits, then centres it. A 1000×500
            // image in a 500×500 view becomes 500×250 at a y offset of 125.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture centred along a side where it is smaller than the view, and its edges at
     * the view's edges along a side where it is larger.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // mapRect gives the picture's current bounds in view coordinates, and the corrective
            // shift is computed from those bounds.
            matrix.mapRect(rect);
            matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // Moves the centre to size/2. Bounds 100..300 in a 500 view give (500-300-100)/2 = 50,
            // which makes them 150..350.
            return (size - end - start) / 2;
        }
        // When the picture is larger than the view, a gap at the start is closed by moving back by
        // start. Otherwise a gap at the end is closed by moving by size - end: bounds -300..400 in
        // a 500 view shift by 100.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
