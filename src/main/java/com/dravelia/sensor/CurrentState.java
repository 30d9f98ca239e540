/*
 * Keeps the chart's view state: committed vertical bounds min/max, the time window
 * viewX/viewW/maxX, and display flags. Callers pass each point to setBounds, which widens the tmp
 * accumulators, and then call lookAtZoom, which commits those bounds to the visible range and
 * resets them for the next pass. The four mapping methods convert between data and pixels with
 * Utils.map over the committed ranges.
 */
package com.dravelia.sensor;

import com.dravelia.sensormonitor.Utils;

public class CurrentState {

    /**
     * SensorData also uses this as the size cap for both of its point lists.
     */
    public static final int MAX_ENTRIES = 200000;

    public boolean canResetView = false;

    public boolean zoomed = false;

    public double max = -Double.MAX_VALUE;
    /**
     * The tmp fields start at opposite extremes, so the first value passed in always replaces
     * them; zoomY tests for these exact values to detect a pass with no data.
     */
    public double tmpmax = -Double.MAX_VALUE;
    public double min = Double.MAX_VALUE;
    public double tmpmin = Double.MAX_VALUE;
    public long tmpminX = Long.MAX_VALUE;
    public long tmpmaxX = Long.MIN_VALUE;
    public long maxX = 0;
    public long viewX = 0;//with zoom, the start time
    public long viewW = 0;//with zoom, the width in time.
    public boolean zooming = false;
    public int zoomIndex = -1;
    public int showSize = 0;
    public boolean isShift = false;
    public boolean isR = true;
    public boolean isA = true;
    public boolean isB = true;
    public boolean isLive = true;
    public boolean isMedian = true;
    public int selectedFrame = -1;
    public boolean maximize = false;
    public String parameterName = "pm_2_5_CF_1";
    public boolean resetView = false;

    public long millis() {
        return System.currentTimeMillis();
    }

    public long getTimeMax() {
        // With viewX 1000 and viewW 500 the window ends at 1500; with viewW 0 it ends at maxX.
        if (viewW > 0)
            return viewX + viewW;
        return maxX;
    }

    public double timeToPixel(long time, double pixelWidth) {
        return Utils.map(time, viewX, getTimeMax(), 0, pixelWidth);
    }

    public long pixelToTime(double p, double pixelWidth) {
        return (long) Utils.map(p, 0, pixelWidth, viewX, getTimeMax());
    }

    public double valueToPixel(double val, double pixelHeight) {
        return Utils.map(val, min, max, 0, pixelHeight);
    }

    public double pixelToValue(double p, double pixelHeight) {
        return Utils.map(p, 0, pixelHeight, min, max);
    }

    public void lookAtZoom() {
        if (zoomed) {
            // When zoomed, a window that ends within 5 s of now is moved to end at now, so it
            // follows live data.
            if (viewX + viewW > millis() - 5000) {
                viewX = millis() - viewW;
            }
            if (canResetView) {
                zoomY();
            }
        } else {
            zoomY();
            // When not zoomed, showSize is the percentage of the gathered span shown at its end:
            // span 0..10000 with showSize 25 gives viewX 7500.
            viewX = (long) (tmpmaxX - (tmpmaxX - tmpminX) * (showSize / 100.0));
            viewW = 0;
            maxX = tmpmaxX;
        }
        tmpmax = -Double.MAX_VALUE;
        tmpmin = Double.MAX_VALUE;
        tmpminX = Long.MAX_VALUE;
        tmpmaxX = Long.MIN_VALUE;

        if (canResetView) {
            resetView = false;
            canResetView = false;
        }
        // A reset takes effect one call later, so Y is recomputed from a full pass of bounds.
        if (resetView) {
            canResetView = true;
        }
    }

    private void zoomY() {
        if (tmpmax == -Double.MAX_VALUE) {
            tmpmax = 1;
        }
        if (tmpmin == Double.MAX_VALUE) {
            tmpmin = 0;
        }
        // Flat data, for example every reading 5, gives min 5 and max 6, so the two bounds never
        // coincide.
        if (Math.abs(tmpmin - tmpmax) < 0.0000001) {
            tmpmax = tmpmin + 1;
        }
        max = tmpmax;
        min = tmpmin;
    }

    public void setXBounds(long x) {
        if (x < tmpminX) {
            tmpminX = x;
        }
        if (x > tmpmaxX) {
            tmpmaxX = x;
        }
    }

    public void setYBounds(double y) {
        if (y > tmpmax) {
            tmpmax = y;
        }
        if (y < tmpmin) {
            tmpmin = y;
        }
    }

    public void setBounds(long x, double y) {
        setXBounds(x);

        // Y bounds come only from points inside the current window, so the vertical scale fits the
        // visible data.
        if ((x >= viewX) && (x <= getTimeMax())) {
            setYBounds(y);
        }
    }

    public boolean hasR() {
        return isR && isA && isB;
    }
}
