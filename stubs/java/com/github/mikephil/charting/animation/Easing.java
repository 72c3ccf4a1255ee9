// A small stand-in for the chart library, written for this app's calls: the easing of animateY.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public interface Easing extends TimeInterpolator {
    Easing EaseInOutQuad = t -> t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
}
