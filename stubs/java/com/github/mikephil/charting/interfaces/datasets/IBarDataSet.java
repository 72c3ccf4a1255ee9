// A small stand-in for the chart library, written for this app's calls: what the bar chart reads of a set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getEntries();

    int getColor(int index);

    ValueFormatter getValueFormatter();

    float getValueTextSize();

    int getValueTextColor();

    void setValueTextColor(int color);
}
