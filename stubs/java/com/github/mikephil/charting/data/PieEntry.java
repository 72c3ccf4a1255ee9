// A small stand-in for the chart library, written for this app's calls: one pie slice. Entry labels
// are not drawn (the app switches them off), so the label is not kept.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    public PieEntry(float value, String label) {
        super(0f, value, null);
    }
}
