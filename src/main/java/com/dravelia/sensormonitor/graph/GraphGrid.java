/*
 * Draws the light background, value grid and labels behind a Graph, plus a diagonal line and
 * coloured threshold lines for certain parameter names. The grid spacing divides the current value
 * range into six steps, and each step value places both a horizontal line and a vertical line,
 * each converted with the same height-based scale. The start and end of the visible time window
 * are printed beneath the plot.
 */
package com.dravelia.sensormonitor.graph;

import com.dravelia.sensor.CurrentState;
import com.dravelia.sensormonitor.Draw;
import com.dravelia.sensormonitor.Utils;

public class GraphGrid {

    private final static int GRID_LINES = 6;
    private final static int GRID_TEXT_SIZE = 10;

    private final CurrentState state;
    private final double x;
    private final double y;
    private final double w;
    private final double h;

    GraphGrid(CurrentState state, double x, double y, double w, double h) {
        this.state = state;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    void draw(Draw g2d) {
        g2d.fill(250);
        g2d.rect(x - 1, y - 1, w + 2, h + 2);

        g2d.strokeWeight(1);
        g2d.stroke(230);

        // A zero or negative range draws no grid lines, no labels and no diagonal.
        double inc = (state.max - state.min) / GRID_LINES;

        if (inc > 0) {
            drawGridLines(g2d, inc);
        }
    }

    void drawGridLines(Draw g2d, double inc) {
        g2d.textSize(GRID_TEXT_SIZE);
        g2d.stroke(230);
        g2d.fill(150);
        g2d.beginShape();

        // Thirteen step values, from min up to twice the range past it, are tried;
        // drawVerticalGridLine and drawHorizontalGridLine skip any whose pixel offset lies beyond
        // the width or the height.
        for (int index = 0; index <= GRID_LINES * 2; index++) {

            double val = state.min + inc * index;
            double x1 = state.valueToPixel(val, h);

            drawVerticalGridLine(g2d, x1);
            drawHorizontalGridLine(g2d, x1, val);
        }

        drawHorizontalLabel(g2d, Utils.getTimeString(state.viewX), 2, Draw.LEFT);
        drawHorizontalLabel(g2d, Utils.getTimeString(state.getTimeMax()), w, Draw.RIGHT);
        // The diagonal rises at 45 degrees from the bottom-left corner and stops at whichever of
        // the top or right edge it meets first, covering a square of side min(w, h).
        if (w <= h) {
            g2d.line(x, h + y, x + w, y + (h - w));

        } else {
            g2d.line(x, h + y, h + x, y);
        }

        g2d.endShape();

        if ("pm_2_5_ATM".equals(state.parameterName) || "pm_2_5_CF_1".equals(state.parameterName)) {

            // Each branch passes five thresholds in ascending order, and drawRawLines pairs them
            // in turn with five fixed colours.
            drawRawLines(g2d, 12, 35, 55, 150, 250);
            
        } else if ("aqi_ATM".equals(state.parameterName) || "aqi_CF_1".equals(state.parameterName)) {

            drawRawLines(g2d, 50, 100, 150, 200, 300);
            
        } else if ("p_0_3".equals(state.parameterName)) {

            drawRawLines(g2d, 1700, 4800, 9600, 22000, 40000);
        }
    }

    private void drawHorizontalLabel(Draw g2d, String text, double xOffset, int align) {
        g2d.textAlign(align);
        g2d.text(text, x + xOffset, h + y + 10);
    }

    private void drawHorizontalGridLine(Draw g2d, double x1, double val) {
        if (x1 <= h) {
            String labelText = getGridYLabel(val);
            g2d.textAlign(Draw.RIGHT);
            g2d.line(x, h + y - x1, w + x, h + y - x1);
            g2d.text(labelText, x - 5, h + y - x1 + 10 - 6);
        }
    }

    private void drawVerticalGridLine(Draw g2d, double x1) {
        if (x1 <= w) {
            g2d.line(x + x1, h + y, x + x1, y);
        }
    }

    void drawGridLine(Draw g2d, int[] color, double value) {

        // Thresholds outside the current min-to-max range are not drawn.
        if (state.max >= value && state.min <= value) {
            g2d.stroke(color[0], color[1], color[2]);
            g2d.fill(color[0], color[1], color[2]);

            g2d.beginShape();
            g2d.line(x, h + y - state.valueToPixel(value, h), w + x,
                    h + y - state.valueToPixel(value, h));
            g2d.endShape();
        }
    }

    void drawRawLines(Draw g2d, double... values) {

        drawGridLine(g2d, new int[] { 104, 225, 67 }, values[0]);
        drawGridLine(g2d, new int[] { 255, 255, 85 }, values[1]);
        drawGridLine(g2d, new int[] { 239, 133, 51 }, values[2]);
        drawGridLine(g2d, new int[] { 234, 51, 36 }, values[3]);
        drawGridLine(g2d, new int[] { 140, 26, 75 }, values[4]);
    }

    String getGridYLabel(double val) {
        if (val >= 1000) {
            // Values of 1000 or more are shown in thousands with one decimal requested, so 2500
            // becomes roundToStr(2.5, 1) followed by k; smaller values request more decimals as
            // they shrink.
            return Utils.roundToStr(val / 1000, 1) + "k";

        } else if (val >= 100) {
            return Utils.roundToStr(val, 0);

        } else if (val >= 10) {
            return Utils.roundToStr(val, 1);

        } else if (val >= 1) {
            return Utils.roundToStr(val, 2);

        } else {
            return Utils.roundToStr(val, 2);
        }
    }

}
