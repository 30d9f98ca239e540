/*
 * Holds one plotted series: its data list, kept by reference, its own copies of the colour arrays,
 * and the maximum and regression stats that Graph writes into it while drawing.
 */
package com.dravelia.sensormonitor.graph;

import com.dravelia.sensordata.ChDualDataPoint;
import com.dravelia.sensormonitor.StatResult;

import java.util.List;

public class Series {

    List<ChDualDataPoint> data;
    int[] lineColorA;
    int[] lineColorB;
    int[] r2color;
    int r2Size;

    public StatResult stats;
    ChDualDataPoint localMax;
    /**
     * Paired with localMax, which stays null until Graph.setMax sees a point inside the visible
     * window.
     */
    double localMaxVal = -Double.MAX_VALUE;
    public String label;
    
    Series(String label, List<ChDualDataPoint> data, int[] lineColorA, int[] lineColorB, int[] r2color, int r2Size) {
        this.label = label;
        this.data = data;
        this.lineColorA = lineColorA.clone();
        this.lineColorB = lineColorB.clone();
        this.r2color = r2color.clone();
        this.r2Size = r2Size;
    }
}
