// A small stand-in for the chart library, written for this app's calls: an axis of the bar chart.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class AxisBase extends ComponentBase {
    /** Width of the x axis in x units (data span, plus half a bar each side when bars fit). */
    public float mAxisRange;

    private float axisMinimum;
    private float granularity;
    private ValueFormatter valueFormatter = new ValueFormatter() {
        private final DecimalFormat format = new DecimalFormat("#.##");

        @Override
        public String getFormattedValue(float value) {
            return format.format(value);
        }
    };

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** The least x distance between two labels. */
    public float getGranularity() {
        return granularity;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
