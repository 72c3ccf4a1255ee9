// A small stand-in for the chart library, written for this app's calls: names the gestures the bar
// chart reports to OnChartGestureListener (the chart handles its touches itself).
package com.github.mikephil.charting.listener;

public final class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, X_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }

    private ChartTouchListener() {
    }
}
