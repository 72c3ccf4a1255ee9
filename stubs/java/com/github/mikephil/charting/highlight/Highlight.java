// A small stand-in for the chart library, written for this app's calls: the selected bar, by its x.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
