/*
 * Draws one sensor's panel inside a rectangle supplied on each draw call, and feeds logged text
 * lines into that sensor. Each draw call stores the rectangle through setDimensions. It then draws
 * a status message, header buttons, a graph of the raw and averaged two-channel data, detail
 * labels and a short-lived action text. The buttons are rebuilt on every draw, so hit tests such
 * as wasButtonClicked check the layout of the last draw; wasButtonClicked needs at least one draw
 * first. drawGraphs builds a new Graph only while the sensor has data, and zoom, drawStats and
 * drawNotations use whichever Graph was built last.
 */
package com.dravelia.sensormonitor;

import com.dravelia.sensor.CurrentState;
import com.dravelia.sensor.Sensor;
import com.dravelia.sensor.SensorProperties;
import com.dravelia.sensordata.ChDualDataPoint;
import com.dravelia.sensormonitor.controls.Button;
import com.dravelia.sensormonitor.controls.Label;
import com.dravelia.sensormonitor.graph.Graph;
import com.dravelia.sensormonitor.graph.Series;

import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestFrame {

    private static final Logger LOG = LoggerFactory.getLogger(TestFrame.class);

    /**
     * Set true at the start of draw and false at its end.
     */
    boolean isDrawing = false;

    Sensor sensor;
    PortInfo portInfo;

    /**
     * Frame origin and size from the last setDimensions call; all are 0 until the first draw or
     * drawGraphs.
     */
    private double x, y, h, w;

    /**
     * Replaced on each drawGraphs call and null until the sensor first reports data, so every user
     * checks for null except drawPoint.
     */
    private Graph graph;
    public ImageView image;

    // DrawButtons
    private Button winName;
    private Button close, version;
    private Button printPackageLabel, portName;

    // Small Button status line text
    private String buttonAction = "Connecting...";
    /**
     * buttonAction stays on screen until more than BUTTON_ACTION_TIMEOUT ms have passed since this
     * time, so the initial "Connecting..." shows for about two seconds after construction.
     */
    private long buttonActionTime = System.currentTimeMillis();
    /**
     * Reset and refilled by getMessage; it is drawn as a smaller status line under the main
     * message.
     */
    private String currentMessage = null;
    private static final long BUTTON_ACTION_TIMEOUT = 2000L;

    TestFrame(String port, boolean connect, boolean doNotUsePort) {
        this.sensor = new Sensor(port, connect, doNotUsePort);
        this.portInfo = new PortInfo(port);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Restarting the timer gives the new text a fresh 2000 ms before draw clears it.
     */
    public void setButtonActionText(String text) {
        this.buttonAction = text;
        buttonActionTime = System.currentTimeMillis();
    }

    PortInfo getPortInfo() {
        return portInfo;
    }

    public void shutdown() {
        this.sensor.disconnect("TestFrame.shutdown");
    }

    private void setDimensions(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.w = width;
        this.h = height;
    }

    /**
     * Does nothing until drawGraphs has built a graph.
     */
    public void zoom( double x, double y, double w, double h) {
        if ( graph == null) return;
        graph.zoom(x, y, w, h);
    }

    /**
     * The null checks make this return false before the first draw has created the buttons.
     */
    public boolean checkButtons( double mouseX, double mouseY) {
        return ( winName != null && winName.mouseIsOver(mouseX, mouseY))
                || ( close != null && close.mouseIsOver(mouseX, mouseY))
                || ( version != null && version.mouseIsOver(mouseX, mouseY))
                || ( portName != null && portName.mouseIsOver(mouseX, mouseY))
                || ( printPackageLabel != null && printPackageLabel.mouseIsOver(mouseX, mouseY));
    }

    /**
     * Draw Notations - either the average Rt or R^2 or the time line
     * @param draw the drawing style object
     * @param mX the current x position of the mouse
     * @param mY the current y position of the mouse
     * @param expect expected sensor type
     * @param cs current state
     */
    public void drawNotations(Draw draw, double mX, double mY, String expect, CurrentState cs) {

        // MARGIN is used as top [0], right [1], bottom [2], left [3]: the plot area starts at x +
        // left and y + top and is narrowed by left + right and top + bottom.
        if (graph != null) graph.drawNotations(draw, cs, x + Draw.MARGIN[3], y + Draw.MARGIN[0], w - Draw.MARGIN[1] - Draw.MARGIN[3], h - Draw.MARGIN[0] - Draw.MARGIN[2]);

        // The cursor bar and the value labels appear only while cs.isShift is set.
        if (!cs.isShift) return;

        // cursor bar
        if ( mX < Draw.MARGIN[3] || mX > w - Draw.MARGIN[1]) return;
        // mX is relative to the frame, since the bar is drawn at x + mX. The check above keeps the
        // bar between the left margin and w minus the right margin.
        draw.beginShape();
        draw.strokeWeight( .2);
        draw.stroke( 0);
        draw.line( x + mX, y + Draw.MARGIN[0], x + mX, y + h - Draw.MARGIN[2]);
        draw.endShape();
        // The cursor offset from the plot's left edge and the plot width are turned into a time;
        // mX at the left margin gives offset 0, the time at the plot's left edge.
        long time = cs.pixelToTime(mX - Draw.MARGIN[3], w - Draw.MARGIN[1] - Draw.MARGIN[3]);
        Label timeLabel = new Label( Utils.getTimeDateString(time));
        timeLabel.style.bgColor = new int[] { 255};
        timeLabel.draw(draw, x + mX, y + mY - 20, 10);

        // find the raw and averaged data points at the cursor time and
        // draw their value and diff labels
        drawDataAt( draw, time, cs);
    }

    /**
     * In list order, the first point whose x is later than the cursor time gets a label, once for
     * the raw list and once for the averaged list; a list with no later point gets no label.
     */
    private void drawDataAt(Draw draw, double time, CurrentState cs) {

        for (ChDualDataPoint p : sensor.sensorData.getChDataPoints()) {
            if (p.x > time) {
                drawPoint( draw, cs, Draw.RC, p);
                break;
            }
        }

        for (ChDualDataPoint p : sensor.sensorData.getChAvgDataPoints()) {
            if (p.x > time) {
                drawPoint( draw, cs, Draw.ARC, p);
                break;
            }
        }
    }

    private void drawPoint(Draw draw, CurrentState cs, int[] color, ChDualDataPoint p) {

        // Position comes from the last built graph's size: x is offset by the left margin, and y
        // is measured up from the frame bottom minus the bottom margin.
        double lx = x + Draw.MARGIN[3] + cs.timeToPixel(p.x, graph.getWidth());

        double rtA = p.a.getParam( cs.parameterName);
        double ly = y + h - Draw.MARGIN[2] - cs.valueToPixel(rtA, graph.getHeight());
        if ( cs.isA) drawLabel(draw,  lx, ly, Draw.RED, Draw.DARKRED, color, rtA);

        double rtB = p.b.getParam( cs.parameterName);
        double lby = y + h - Draw.MARGIN[2] - cs.valueToPixel( rtB, graph.getHeight());
        if ( cs.isB) drawLabel(draw, lx, lby, Draw.BLUE, Draw.DARKBLUE, color, rtB);

        // The ratio is always smaller over larger and is placed at the smaller channel's point.
        // For example, rtA 50 and rtB 200 give 0.25 at A's y, and rtA 200 and rtB 50 first give
        // 4.0, then 0.25 at B's y. If both values are 0 it stays NaN.
        if ( cs.isA && cs.isB) {
            double percent = Double.NaN;
            double lpy = ly;
            if (rtB > 0) percent = rtA / rtB;
            if (rtA > 0 && rtA > rtB) {
                percent = rtB / rtA;
                lpy = lby;
            }
            drawDiffLabel(draw, lx, lpy, color, percent);
        }
    }

    private void drawDiffLabel(Draw draw, double x, double y, int[] color, double percent) {

        Label label;
        // NaN shows as "--%". Otherwise the int cast truncates, so 0.257 becomes "25%".
        if ( Double.isNaN( percent)) label = new Label( "--%");
        else label = new Label(( int) ( percent * 100) + "%");

        // Comparing by reference means only the Draw.RC array itself, the raw series, right-aligns
        // its label. This puts raw and averaged labels on opposite sides of the point.
        if ( color == Draw.RC) label.style.textAlign = Draw.RIGHT;
        label.style.bgColor = color.clone();
        label.style.textColor = new int[] { 0};
        label.draw(draw, x, y + 5, 10);
    }

    private void drawLabel(Draw draw, double x, double y, int[] colorRC, int[] color, int[] drawColor, double rt) {

        // String.valueOf prints the full double with no rounding.
        Label label = new Label( String.valueOf( rt));
        // Raw labels use the bright channel color and right alignment; averaged labels use the
        // darker color. The clone gives the label its own copy of the shared color array.
        if ( drawColor == Draw.RC) {
            label.style.bgColor = colorRC.clone();
            label.style.textAlign = Draw.RIGHT;
        } else label.style.bgColor = color.clone();
        label.style.textColor = new int[] { 255};
        label.draw(draw, x, y - 10, 10);
    }

    /**
     * The order matters. getMessage runs before the border because it sets the fill used by that
     * rectangle. The header labels run before drawGraphs, so the R^2 text comes from the graph
     * built on the previous frame.
     */
    public void draw(Draw draw, double mouseX, double mouseY, String expect, CurrentState cs, double x, double y, double width, double height) {

        isDrawing = true;

        setDimensions(x, y, width, height);

        // For example, text set at time t is still shown at t + 2000 ms and is cleared by the
        // first draw after t + 2000 ms.
        if ( System.currentTimeMillis() - buttonActionTime > BUTTON_ACTION_TIMEOUT) buttonAction = null;

        // get message -- this Label holds the no data, etc
        Label message = getMessage( draw);// message--NO DATA, CONNECTION LOST, etc

        // getMessage has already chosen the fill, so the frame body is filled with 255 or 220
        // depending on connection state.
        draw.strokeWeight( .01);
        draw.rect( this.x + 1, this.y + 1, this.w - 2, this.h - 2);

        // get Sensor Properties
        SensorProperties sp = this.sensor.sensorProperties;

        // label portName @ top left of frame, MAC address and firmware version
        drawLabels( draw, sp, mouseX, mouseY, expect, cs.isA && cs.isB);

        // Without data no new graph is built, and the graph from an earlier draw, if any, remains
        // in place for zoom and notations.
        if (this.sensor.sensorData.hasData()) drawGraphs( draw, cs, x, y, width, height, true);

        // draw messages or no data, recording, if there are.
        int messageSize = 15;
        // Centered in the plot area, then raised by half the 15-pixel text size (7.5) and the
        // label's top padding.
        if (message != null) {
            message.draw(draw, this.x + Draw.MARGIN[3] + (this.w - Draw.MARGIN[3] - Draw.MARGIN[1]) / 2,
                    this.y + Draw.MARGIN[0] + (this.h - Draw.MARGIN[0] - Draw.MARGIN[2]) / 2 - messageSize / 2.0 - message.style.padding[0], messageSize);
        }
        // Placed 5 pixels below the main message's bottom edge and wrapped to the plot width
        // through maxWidth.
        if (currentMessage != null) {
            Label currentData = new Label(currentMessage);
            currentData.style.textColor = Draw.BLACK;
            currentData.style.bgColor = Draw.WHITE;
            currentData.style.textAlign = Draw.CENTER;
            currentData.style.maxWidth = this.w - Draw.MARGIN[3] - Draw.MARGIN[1];
            currentData.draw(draw, message.getX(), message.getY() + message.getHeight() + 5, 10);
        }

        // uptime, point count and hardware labels
        drawDetailLabels( draw, sp);

        // Drawn centered in the frame at size 20, over everything drawn before it.
        if ( buttonAction != null) {
            Label buttonActionLabel = new Label(buttonAction);
            buttonActionLabel.style.textColor = Draw.BLACK;
            buttonActionLabel.style.bgColor = Draw.WHITE;
            buttonActionLabel.style.textAlign = Draw.CENTER;
            buttonActionLabel.draw(draw, this.x + this.w / 2, this.y + this.h / 2 - 10, 20);
        }

        isDrawing = false;
    }

    /**
     * Returns null with a white fill when the port cannot be connected, and leaves currentMessage
     * untouched in that case. Otherwise it picks one label by state: an empty label, "NO DATA",
     * "NO SENSOR ID" with the last message age, "CONNECTION DISABLED" or "CONNECTION LOST". It
     * also sets the frame fill to 255, or to 220 for the problem states.
     */
    private Label getMessage(Draw draw) {

        if (!this.portInfo.isConnectable()) {
            draw.fill( 255);
            return null;
        }

        Label message = null;
        currentMessage = null;

        int testFrameFill = 255;
        if (this.sensor.isConnected()) {
            if (this.sensor.sensorProperties.getMac().length() > 0) {
                if (this.sensor.sensorData.hasData()) message = new Label("");
                else {
                    message = new Label("NO DATA");
                    // The text is 40 below the fill value, giving 215 grey here or 180 when the
                    // fill has been lowered to 220.
                    message.style.textColor = new int[]{testFrameFill - 40, testFrameFill - 40, testFrameFill - 40};
                    currentMessage = this.sensor.getCurrentStatus();
                }
            } else {
                // Only an exact version string of "ESP timeout" darkens the frame while a
                // connected sensor has no MAC.
                if ( "ESP timeout".equals( this.sensor.sensorProperties.getVersion())) testFrameFill = 220;
                message = new Label("NO SENSOR ID " + Utils.getTimeString(this.sensor.sensorData.getLastMessageAge()));
                message.style.textColor = new int[]{testFrameFill - 40, testFrameFill - 40, testFrameFill - 40};
                currentMessage = this.sensor.getCurrentStatus();
            }
            // This runs after the branches above, so a status shorter than 46 characters, or one
            // containing " of ", is shown even when data is present.
            if (this.sensor.getCurrentStatus().length() < 46 || this.sensor.getCurrentStatus().contains(" of "))
                currentMessage = this.sensor.getCurrentStatus();
        } else if (this.sensor.doNotUsePort()) {
            testFrameFill = 220;
            message = new Label("CONNECTION DISABLED");
            message.style.textColor = Draw.RED;
            currentMessage = this.sensor.getCurrentStatus();
        } else {
            testFrameFill = 220;
            message = new Label("CONNECTION LOST");
            message.style.textColor = Draw.PURPLE;
            currentMessage = this.sensor.getCurrentStatus();
        }

        draw.fill(testFrameFill);
        // Every path that reaches here has created a message, so this never sees null.
        message.style.textAlign = Draw.CENTER;
        return message;
    }

    /**
     * New Button objects are built on every call, so click and hover checks always use the
     * positions drawn last.
     */
    private void drawLabels(Draw draw, SensorProperties sp, double mouseX, double mouseY, String expect, boolean drawStats) {

        // Close Window button
        this.close = new Button("X");
        this.close.style.textAlign = Draw.RIGHT;
        this.close.style.bgColor = Draw.LIGHTGREY;
        this.close.draw(draw, mouseX, mouseY, this.x + this.w, this.y, 13);

        // Port Name button
        this.portName = new Button(this.portInfo.getPortDescriptiveName());
        this.portName.style.textAlign = Draw.LEFT;
        this.portName.style.textColor = Draw.GREEN;
        this.portName.draw(draw, mouseX, mouseY, this.x, this.y, 18);

        // Firmware Version button
        this.version = new Button(sp.getVersion());
        this.version.style.textAlign = Draw.RIGHT;
        this.version.style.textColor = Draw.GREEN;
        // Right-aligned just left of the close button, so close must be drawn first for its width
        // to be known.
        this.version.draw(draw, mouseX, mouseY, this.x + this.w - this.close.getWidth(), this.y + 2, 12);

        // drawStats reads the widths of close, version and portName, so it must follow their
        // draws.
        if ( drawStats) drawStats( draw);

        // MAC address button
        String winMac = sp.getMac();
        printPackageLabel = new Button("P");
        // An empty MAC shows a red "No MAC Address". The type check below can turn a green label
        // red too, and a null expect also counts as a mismatch.
        if ( winMac.length() == 0) {
            this.winName = new Button(  "No MAC Address");
            this.winName.style.textColor = Draw.WHITE;
            this.winName.style.bgColor = Draw.RED;
            this.printPackageLabel.style.textColor = Draw.WHITE;
            this.printPackageLabel.style.bgColor = Draw.RED;
        }
        else {
            this.winName = new Button( sp.getType() + " " + sp.getMac());
            this.winName.style.textColor = Draw.GREEN;
            this.printPackageLabel.style.textColor = Draw.GREEN;
        }
        // check to see if different than the expected type
        if (!sp.getType().equals( expect)) {
            this.winName.style.textColor = Draw.WHITE;
            this.winName.style.bgColor = Draw.RED;
            this.printPackageLabel.style.textColor = Draw.WHITE;
            this.printPackageLabel.style.bgColor = Draw.RED;
        }
        this.winName.style.textAlign = Draw.CENTER;
        // Centered half a left margin right of the frame's middle, 18 pixels above its bottom
        // edge.
        this.winName.draw(draw, mouseX, mouseY, this.x + this.w / 2 + Draw.MARGIN[3] / 2.0, this.y + this.h - 18, 12);
        // Since winName is center-aligned, its x plus half its width is used as its right edge,
        // and the "P" button sits 5 pixels beyond it.
        this.printPackageLabel.draw(draw, mouseX, mouseY, this.winName.getX() + this.winName.getWidth() / 2.0 + 5, this.winName.getY(), 13);
    }

    // uses the graph built by the previous drawGraphs call
    private void drawStats(Draw draw) {

        if ( graph == null) return;

        // Series 0 is raw and series 1 is averaged, matching the order in drawGraphs. The text
        // reads "R^2: 0.95 (0.97)", or "R^2: (0.97)" when only the averaged stats exist.
        Series s = graph.getSeries(0);
        StringBuilder r2l = new StringBuilder();
        if ( s != null && s.stats != null) { // raw
            r2l.append("R^2: ").append(Utils.roundTo(s.stats.r2, 2));
        }

        s = graph.getSeries(1); // averaged
        if ( s != null) {
            if ( s.stats != null) {
                if ( r2l.length() == 0) r2l.append("R^2:");
                r2l.append(" (").append(Utils.roundTo( s.stats.r2, 2)).append(')');
            }
        }

        // Centers the text in the gap between the port name and the version plus close buttons.
        // For example, w 400, close 20, version 60 and port name 120 give (400 - 200) / 2 + 120 =
        // 220.
        double xPosition = ( this.w - this.close.getWidth() - this.version.getWidth() - this.portName.getWidth()) / 2;
        xPosition += this.portName.getWidth();
        Label r2label = new Label(r2l.toString());
        r2label.style.textAlign = Draw.CENTER;
        r2label.style.textColor = Draw.GREEN;
        r2label.draw( draw, this.x + xPosition, this.y + 3, 10);
    }

    /**
     * Uptime sits top-right inside the margins, point counts ("Points: raw (averaged)") go just
     * below it, and hardware text goes top-left.
     */
    private void drawDetailLabels(Draw draw, SensorProperties sp) {

        // Uptime label
        Label uptime = new Label(sp.getUptime());
        uptime.style.textAlign = Draw.RIGHT;
        uptime.style.textColor = Draw.DARKGREY;
        uptime.draw(draw, this.x + this.w - Draw.MARGIN[1], this.y + Draw.MARGIN[0], 10);

        if ( this.sensor.sensorData.hasData()) {
            StringBuilder countStr = new StringBuilder();
            countStr.append("Points: ").append(this.sensor.sensorData.getSensorDataSize()).append(" (").append(this.sensor.sensorData.getSensorDataAvgSize()).append(')');
            Label count = new Label( countStr.toString());
            count.style.textAlign = Draw.RIGHT;
            count.style.textColor = Draw.DARKGREY;
            count.draw(draw, this.x + this.w - Draw.MARGIN[1], uptime.getY() + uptime.getHeight() + 2, 10);
        }

        String hw = sp.getHardware();
        // Each "+" in the hardware string starts a new line in the label; a null string is passed
        // through unchanged.
        if (hw != null) hw = hw.replace("+", "\n");
        Label hardware = new Label(hw);
        hardware.style.textAlign = Draw.LEFT;
        hardware.style.textColor = Draw.DARKGREY;
        hardware.draw(draw, this.x + Draw.MARGIN[3], this.y + Draw.MARGIN[0], 10);
    }

    /**
     * Builds a fresh Graph each call: the raw series in bright colors with Draw.RC, then the
     * averaged series in dark colors with Draw.ARC.
     */
    void drawGraphs(Draw draw, CurrentState cs, double x, double y, double width, double height, boolean drawGrid) {

        setDimensions( x, y, width, height);

        String s = this.portInfo.getPortIndexShort() + ") " + this.sensor.sensorProperties.getMac();
        graph = new Graph();
        graph.addSeries(s, this.sensor.sensorData.getChDataPoints(), Draw.RED, Draw.BLUE, Draw.RC, 6);
        graph.addSeries(s, this.sensor.sensorData.getChAvgDataPoints(), Draw.DARKRED, Draw.DARKBLUE, Draw.ARC, 7);
        graph.setDrawGrid(drawGrid);
        graph.draw(draw, cs, x + Draw.MARGIN[3], y + Draw.MARGIN[0], width - Draw.MARGIN[1] - Draw.MARGIN[3], height - Draw.MARGIN[0] - Draw.MARGIN[2]);
        // While zoomed, a magenta outline is drawn one pixel outside the plot area.
        if ( cs.zoomed) {
            draw.noFill();
            draw.strokeWeight(.5);
            draw.stroke( 255, 0, 255);
            draw.rect(x + Draw.MARGIN[3] - 1, y + Draw.MARGIN[0] - 1, width - Draw.MARGIN[1] - Draw.MARGIN[3] + 2, height - Draw.MARGIN[0] - Draw.MARGIN[2] + 2);
        }
    }

    public boolean mouseIsOver(double mouseX, double mouseY) {

        // The bounds are inclusive and come from the last setDimensions call.
        return ( mouseX >= this.x && mouseX <= this.x + w && mouseY >= this.y && mouseY <= this.y + this.h);
    }

    /**
     * Returns 0 for close, 1 for the MAC button, 2 for version, 3 for "P", 4 for port name and -1
     * for none. The checks run in this order, so where buttons overlap the earlier one wins. There
     * are no null checks, so a draw must run before this is called.
     */
    public int wasButtonClicked(double mouseX, double mouseY) {

        if ( this.close.mouseIsOver(mouseX, mouseY)) return 0;
        if ( this.winName.mouseIsOver(mouseX, mouseY)) return 1;
        if ( this.version.mouseIsOver(mouseX, mouseY)) return 2;
        if ( this.printPackageLabel.mouseIsOver(mouseX, mouseY)) return 3;
        if ( this.portName.mouseIsOver(mouseX, mouseY)) return 4;
        return -1;
    }

    /**
     * Each line gets a timestamp from one of two formats. If its second space-separated field
     * contains 'z' after the first character, that field is parsed. Otherwise, if its first
     * comma-separated field has its first 'T' at index 10, that field is parsed. A parse failure
     * is logged and leaves time at 0.
     */
    public void populateData( String fileContent) {

        String[] lines = fileContent.split("\n");

        for (String line : lines) {
            long time = 0;
            String[] fields = line.split(" ");
            if (fields.length > 1 && fields[1].indexOf( 'z') > 0) {
                String st = fields[1].trim();
                // Drops the last character whatever it is; the check above only requires a 'z'
                // somewhere after position 0.
                st = st.substring(0, st.length() - 1);
                try {
                    time = Utils.getTimeFromString(st);
                } catch (Exception e) {
                    LOG.info(e.getMessage());
                }
            } else {
                fields = line.trim().split(",");
                // Index 10 means the first 'T' must be the eleventh character of the comma-split
                // first field.
                if (fields[0].indexOf( 'T') == 10) {
                    try {
                        time = Utils.getTimeFromString(fields[0]);
                    } catch (Exception e) {
                        LOG.info(e.getMessage());
                    }
                }
            }
            // Every line, including blank or unparsed ones, goes to the sensor; time is 0 when no
            // time was read.
            this.sensor.data(line, time);
        }
    }
}
