// A small stand-in for the chart library, written for this app's calls: turns a value into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
