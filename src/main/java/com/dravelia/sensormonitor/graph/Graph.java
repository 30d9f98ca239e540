/*
 * Plots the A and B channels of one or two series of dual-channel points over time, and scatters A
 * against B, inside a rectangle passed to draw, with the view range and toggles read from a shared
 * CurrentState. draw stores the rectangle and state in fields, draws the grid, then runs
 * drawSeries for the first series when live is on and for the second when median is on. drawSeries
 * fills per-point arrays, feeds a regression whose R² goes into the series stats, tracks each
 * series' visible maximum, and draws polylines and circles. drawNotations and zoom read the fields
 * left by the last draw, so draw must run first.
 */
package com.dravelia.sensormonitor.graph;

import com.dravelia.sensor.CurrentState;
import com.dravelia.sensordata.ChDualDataPoint;
import com.dravelia.sensormonitor.Draw;
import com.dravelia.sensormonitor.StatResult;
import com.dravelia.sensormonitor.controls.Label;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.RegressionResults;
import org.apache.commons.math3.stat.regression.SimpleRegression;

public class Graph {

    private double x;
    private double y;
    private double h;
    private double w;
    private boolean drawGrid = true;

    private final List<Series> series = new ArrayList<>();
    /**
     * Reused by every drawSeries call and cleared at its start, so the fitted result reflects only
     * the series being drawn.
     */
    private final SimpleRegression simpleRegression = new SimpleRegression(true);

    private CurrentState state;

    /**
     * Returns null only when no series exist; an index past the end still throws.
     */
    public Series getSeries(int index) {
        if (series.size() == 0) {
            return null;
        }
        return series.get(index);
    }

    public double getWidth() {
        return w;
    }

    public double getHeight() {
        return h;
    }

    void addSeries(Series series) {
        this.series.add(series);
    }

    public void addSeries(String label, List<ChDualDataPoint> data, int[] lineColorA, int[] lineColorB,
            int[] r2color, int r2Size) {
        addSeries(new Series(label, data, lineColorA, lineColorB, r2color, r2Size));
    }

    public void setDrawGrid(boolean set) {
        drawGrid = set;
    }

    public void drawNotations(Draw draw, CurrentState state, double x, double y, double w, double h) {
        // Labels appear only while both channels are shown; showMaxLabel positions each one with
        // the rectangle and state stored by the last draw.
        if (!state.isA || !state.isB) {
            return;
        }
        for (Series s : series) {
            showMaxLabel(draw, s);
        }
    }

    public void draw(Draw g2d, CurrentState state,
            double x, double y, double w, double h) {

        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.state = state;

        if (drawGrid) {
            new GraphGrid(state, x, y, w, h).draw(g2d);
        }

        if (series.isEmpty()) {
            return;
        }

        if (state.isLive) {
            drawSeries(g2d, series.get(0), state);
        }
        
        if (series.size() > 1 && state.isMedian) {
            drawSeries(g2d, series.get(1), state);
        }

    }

    void drawSeries(Draw g2d, Series series, CurrentState state) {

        List<ChDualDataPoint> data = series.data;
        int maxN = data.size();
        simpleRegression.clear();
        double[] valuesA = new double[maxN];
        double[] valuesB = new double[maxN];
        long[] xAxis = new long[maxN];

        g2d.strokeWeight(0.5);
        g2d.noFill();

        int n;
        for (n = 0; n < maxN; n++) {

            ChDualDataPoint point = data.get(n);
            xAxis[n] = point.x;
            double pointA = point.a.getParam(state.parameterName);
            double pointB = point.b.getParam(state.parameterName);

            // The sum is NaN when either reading is NaN, so only pairs with both values reach the
            // regression.
            if (!Double.isNaN(pointA + pointB)) {
                simpleRegression.addData(pointA, pointB);
            }

            setMax(series, point, pointA, pointB);
            valuesA[n] = pointA;
            valuesB[n] = pointB;
        }

        if (state.isA) {
            drawPoints(g2d, series.lineColorA, xAxis, valuesA, n);
        }

        if (state.isB) {
        drawPoints(g2d, series.lineColorB, xAxis, valuesB, n);
        }

        if (state.hasR()) {
            drawR2Data(g2d, series.r2color, xAxis, valuesA, valuesB, series.r2Size, n);
        }
        setStats(g2d, series);
    }

    private void drawPoints(Draw g2d, int[] lineColor, long[] xAxis, double[] points, int n) {

        g2d.stroke(lineColor[0], lineColor[1], lineColor[2]);

        g2d.beginShape();
        for (int i = 0; i < n; i++) {
            drawVertex(g2d, points, xAxis, i);
        }
        g2d.endShape();
    }

    void drawR2Data(Draw g2d, int[] r2color, long[] xAxis, double[] valuesA, double[] valuesB, int r2Size, int n) {

        g2d.beginShape();

        g2d.fill(r2color[0], r2color[1], r2color[2]);
        g2d.strokeWeight(0.5);
        g2d.stroke(0);
        for (int i = 0; i < n; i++) {
            drawCircle(g2d, xAxis[i], valuesA[i], valuesB[i], r2Size);
        }

        g2d.endShape();
    }

    void setStats(Draw g2d, Series series) {

        // At least four paired points are needed; otherwise the series keeps whatever stats it had
        // before.
        if (simpleRegression.getN() > 3) {
            RegressionResults r = simpleRegression.regress();
            StatResult stats = new StatResult();
            stats.r2 = r.getRSquared();
            series.stats = stats;
        }
    }

    void showMaxLabel(Draw g2d, Series series) {

        ChDualDataPoint maxPoint = series.localMax;
        if (maxPoint == null) {
            return;
        }

        double maxA = maxPoint.a.getParam(state.parameterName);
        double maxB = maxPoint.b.getParam(state.parameterName);
        double percent = Double.NaN;

        // The percentage is the smaller maximum over the larger: maxA 40 and maxB 50 give 0.8,
        // while maxA 50 and maxB 40 first give 1.25, which the next branch replaces with 0.8, so
        // both show 80%. If neither value is positive, percent stays NaN, which the int cast turns
        // into 0%.
        if (maxB > 0) {
            percent = (maxA / maxB);
        }
        if (maxA > 0 && maxA > maxB) {
            percent = (maxB / maxA);
        }

        StringBuilder p = new StringBuilder();
        if (state.maximize) {
            p.append(series.label);
        }
        p.append(' ').append((int) (percent * 100)).append('%');

        Label maxLabel = new Label(p.toString());
        maxLabel.style.bgColor = series.r2color.clone();
        // The label is anchored three pixels right of the maximum's time, at the height of the
        // larger channel value, with a text height of 10.
        double hpos = state.valueToPixel((maxA > maxB ? maxA : maxB), h);
        maxLabel.draw(g2d, x + state.timeToPixel(maxPoint.x, w) + 3, y + h - hpos, 10);
    }

    void drawCircle(Draw g2d, long time, double valueA, double valueB, int diameter) {

        if (valueA <= state.max && valueA >= state.min && valueB <= state.max && valueB >= state.min
                && time >= state.viewX && time <= state.getTimeMax()
                && state.valueToPixel(valueA, h) <= w) {
            // A sets the horizontal offset and B the vertical one, both scaled with the height, so
            // the dots scatter B against A.
            g2d.circle(x + state.valueToPixel(valueA, h),
                    y + h - state.valueToPixel(valueB, h), diameter);
        }
    }

    void setMax(Series series, ChDualDataPoint point, double valueA, double valueB) {

        // Points outside the visible time window never become the maximum.
        if (point.x < state.viewX || point.x > state.getTimeMax()) {
            return;
        }

        // The stored maximum is replaced when either channel exceeds it, and the new value is the
        // larger of the two, or A when B is NaN. Comparisons with NaN are false, so NaN never
        // replaces it.
        if (series.localMax == null || series.localMaxVal < valueA || series.localMaxVal < valueB) {
            series.localMaxVal = (valueA > valueB || Double.isNaN(valueB) ? valueA : valueB);
            series.localMax = point;
        }
    }

    void drawVertex(Draw g2d, double[] data, long[] xAxis, int i) {

        double yy = data[i];
        // In-range points extend the line, while out-of-range points only end the current segment
        // at the boundary where the line left the range.
        if (yy <= state.max && yy >= state.min) {
            drawYinRange(g2d, xAxis, data, yy, i);
        } else {
            drawYoutOfRange(g2d, xAxis, data, yy, i);
        }

        state.setBounds(xAxis[i], yy);
    }

    private void drawYoutOfRange(Draw g2d, long[] xAxis, double[] data, double yy, int i) {
        if (i > 0) {
            long prevX = xAxis[i - 1];
            if (prevX >= state.viewX && xAxis[i] < state.getTimeMax()) {
                double yyPrev = data[i - 1];
                if (yyPrev <= state.max && yyPrev >= state.min) {
                    placeMidVertex(g2d, prevX, yyPrev, xAxis[i],
                            yy, (yy > state.max ? state.max : state.min),
                            false);
                }
            }
        }
    }

    private void drawYinRange(Draw g2d, long[] xAxis, double[] data, double yy, int i) {
        long xx = xAxis[i];

        if (i > 0) {
            long prevX = xAxis[i - 1];

            // When the previous point was out of range, the line restarts where it re-entered, at
            // max or min; when the previous point lies before the view, the path restarts at this
            // point.
            if (prevX >= state.viewX) {
                double yyPrev = data[i - 1];

                if (yyPrev >= state.max || yyPrev <= state.min) {
                    placeMidVertex(g2d, prevX, yyPrev, xx, yy, (yyPrev >= state.max ? state.max : state.min), true);
                }
            } else {
                g2d.moveTo(x + state.timeToPixel(xx, w), y + h - state.valueToPixel(yy, h));
            }
        }

        // Points outside the visible time window add no vertex, although a restart above may
        // already have moved the path to them.
        if (xx < state.viewX || xx > state.getTimeMax()) {
            return;
        }

        g2d.vertex(x + state.timeToPixel(xx, w), y + h - state.valueToPixel(yy, h));
    }

    void placeMidVertex(Draw g2d, long x1, double y1, long x2, double y2, double yIntercept,
            boolean moveto) {

        // Linear interpolation of where the segment crosses yIntercept: with y1 80, y2 40 and
        // yIntercept 60, ratio is (40 - 20) / 40 = 0.5, so x1 0 and x2 100 give newX 50.
        double ratio = ((Math.abs(y1 - y2)) - Math.abs(yIntercept - y2)) / Math.abs(y1 - y2);
        long newX = (long) ((x2 - x1) * ratio) + x1;

        // moveto starts a new subpath at the crossing when the line re-enters the range; otherwise
        // a vertex ends the segment there.
        if (moveto) {
            g2d.moveTo(x + state.timeToPixel(newX, w),
                    y + h - state.valueToPixel(yIntercept, h));
        } else {
            g2d.vertex(x + state.timeToPixel(newX, w),
                    y + h - state.valueToPixel(yIntercept, h));
        }
    }

    /**
     * Shifts a drag origin back by a negative extent: x 200 with width -50 becomes 150, and zoom
     * then takes the width as 50.
     */
    private double adjustForNegative(double fix, double adjuster) {
        if (adjuster < 0) {
            return fix + adjuster;
        }
        return fix;
    }

    public void zoom(double newZoomX, double newZoomY, double newZoomW, double newZoomH) {

        double zoomX = adjustForNegative(newZoomX, newZoomW);
        double zoomW = Math.abs(newZoomW);
        double zoomY = adjustForNegative(newZoomY, newZoomH);
        double zoomH = Math.abs(newZoomH);

        // The rectangle is clipped to the graph area on all four sides before any conversion.
        if (zoomX < x) {
            zoomW -= (x - zoomX);
            zoomX = x;
        }
        if (zoomY < y) {
            zoomH -= (y - zoomY);
            zoomY = y;
        }
        if (zoomX + zoomW > x + w) {
            zoomW -= (zoomX + zoomW) - (x + w);
        }
        if (zoomY + zoomH > y + h) {
            zoomH -= (zoomY + zoomH) - (y + h);
        }

        state.zoomed = true;
        // The new max is held in a local until min is set, so both conversions use the range as it
        // stood before the zoom; the rectangle's top edge maps to max and its bottom edge to min.
        double newMax = state.pixelToValue(y + h - zoomY, h);
        state.min = state.pixelToValue(y + h - zoomY - zoomH, h);
        state.max = newMax;

        // The view start and width are likewise both computed from the old time window before
        // viewX changes.
        long newViewX = state.pixelToTime(zoomX - x, w);
        state.viewW = (state.pixelToTime(zoomW, w) - state.pixelToTime(0, w));
        state.viewX = newViewX;
    }

}
