package com.dravelia.sensor;

import com.dravelia.sensordata.ChData;
import com.dravelia.sensordata.ChDualDataPoint;
import com.dravelia.sensormonitor.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**Holds the data of a sensor*/
public class SensorData {
    /**
     * Placeholder for a channel with no reading. Its channel 'U' means the first real reading has
     * nothing to pair with.
     */
    private final ChData nullDataR = new ChData(null, 'R', 'U');
    private ChData lastData = nullDataR;
    private long currentX = 0;
    // the oldest entries are removed once the lists exceed the maximum size
    private List<ChDualDataPoint> chDataPoints = new ArrayList<>();
    private List<ChDualDataPoint> chAvgDataPoints = new ArrayList<>();
    boolean hasA = false;
    boolean hasB = false;
    boolean hasOther = false;
    String last;

    /**
     * Replaces the lists rather than emptying them, so lists already handed out keep their points;
     * hasOther and lastData are kept.
     */
    public void clear() {
        chDataPoints = new ArrayList<>();
        chAvgDataPoints = new ArrayList<>();
        hasA = false;
        hasB = false;
    }

    /**
     * Orders both lists by the time x.
     */
    public void sort() {
        Comparator<ChDualDataPoint> c = new Comparator<ChDualDataPoint>() {
            public int compare(ChDualDataPoint o1, ChDualDataPoint o2) {
                return Long.compare(o1.x, o2.x);
            }
        };
        Collections.sort(this.chDataPoints, c);
        Collections.sort(this.chAvgDataPoints, c);
    }

    private void addAveragedData(String inString, SensorProperties sensorProperties) {
        // Points stamped earlier than this time are dropped, including any stamped with the
        // initial currentX of 0.
        if (currentX < com.dravelia.desktop.Utils.Y2015) {// date sanity check
            return;
        }
        if (inString.indexOf("PMSX003-A") > -1) {
            hasA = true;
        }
        if (inString.indexOf("PMSX003-B") > -1) {
            hasB = true;
        }
        // The prefix gives a per-channel copy of the line with the channel tag at index 0, so the
        // line's own fields start at index 1.
        String[] xa = ("DATA A," + inString).split(",");
        String[] xb = ("DATA B," + inString).split(",");
        // Accepted only when the line's first field contains 'z' and the line has at least 40
        // fields.
        if (xa[1].indexOf('z') > -1 && xb[1].indexOf('z') > -1) {
            if (xa.length >= 41 && xb.length >= 41) {
                hasOther = true;
                sensorProperties.parseCsv(xa);
                this.chAvgDataPoints.add(new ChDualDataPoint(currentX, new ChData(xa, 'A', 'A'),
                        new ChData(xb, 'A', 'B')));
            }
        }
    }

    /**
     * Each parsed line adds at most one point per list, so removing one point keeps each list at
     * MAX_ENTRIES.
     */
    void sizeDataPoints() {
        if (this.chDataPoints.size() > CurrentState.MAX_ENTRIES) {
            this.chDataPoints.remove(0);
        }
        if (this.chAvgDataPoints.size() > CurrentState.MAX_ENTRIES) {
            this.chAvgDataPoints.remove(0);
        }
    }

    /**
     * Example: readings A, B, A give the points (A,-), (A,B), (A,B). A reading from any other
     * channel adds nothing but still replaces lastData.
     */
    private void addDataEntry(String[] x, int markerIndex, String aMarker, String bMarker) {
        if (currentX < com.dravelia.desktop.Utils.Y2015) {// date sanity check
            return;
        }

        char channel = Utils.getChannelId(x[markerIndex], aMarker, bMarker);

        ChData newData = new ChData(x, 'R', channel);

        // pair the new reading with the last reading of the other channel
        if (channel == 'B') {
            hasB = true;
            if (lastData.channel == 'A') {
                this.chDataPoints.add(new ChDualDataPoint(currentX, lastData, newData));
            } else if (!hasA) {
                this.chDataPoints.add(new ChDualDataPoint(currentX, nullDataR, newData));
            }
        } else if (channel == 'A') {
            hasA = true;
            if (lastData.channel == 'B') {
                this.chDataPoints.add(new ChDualDataPoint(currentX, newData, lastData));
            } else if (!hasB) {
                this.chDataPoints.add(new ChDualDataPoint(currentX, newData, nullDataR));
            }
        }

        lastData = newData;
    }

    void setCurrentX() {
        currentX = System.currentTimeMillis();
    }

    /**
     * Parse data (from live device)
     *
     * @param timeMillis the time-stamp of this data
     */
    void parseData(String inString, SensorProperties sensorProperties, long timeMillis) {
        // Only this overload trims the line.
        this.currentX = timeMillis;
        parseDataNow(inString.trim(), sensorProperties);
    }

    /**
     * Parse data with current time-stamp
     */
    void parseData(String inString, SensorProperties sensorProperties) {
        setCurrentX();
        parseDataNow(inString, sensorProperties);
    }

    /**
     * Parse data with the already set time-stamp
     */
    void parseDataNow(String inString, SensorProperties sensorProperties) {

        // the first word of a line is the uptime
        String[] spaced = inString.split(" ");
        // A line of only spaces splits into no element at all. Only a first word of 1 to 19
        // characters is taken as the uptime.
        String firstWord = spaced.length > 0 ? spaced[0] : "";
        if (firstWord.length() > 0 && firstWord.length() < 20) {
            sensorProperties.setUptime(firstWord);
        }

        // The formats are tried in this order, and the first match wins.
        if (inString.indexOf(": DATA ") > -1) {
            addDataNewStyle(inString);

        } else if (inString.indexOf("pm2.5:") > -1 && spaced.length > 5) {
            // this is for old style
            addDataEntry(spaced, 2, "A", "B");

        } else if (inString.indexOf(" pm:") > -1 && spaced.length > 5) {
            // this is version with new data format "scatter 8 alert"
            addDataEntry(spaced, 2, "A:", "B:");

        } else {
            processElse(inString, spaced, sensorProperties);

        }
        
        // Runs after every line, whichever branch matched.
        sizeDataPoints();
        
        // The previous line is kept because the hardware name is read from the line before an
        // update notice.
        last = inString;

    }

    private void processElse(String inString, String[] spaced, SensorProperties sensorProperties) {
        if (spaced.length == 1 && spaced[0].length() < 15) {
            // version number has no space in, but should be less than 15
            // characters
            sensorProperties.parseVersion(spaced[0]);

        } else if (spaced.length == 3 || spaced.length == 4) {
            if (sensorProperties.processProperties(spaced, last)) {//clears the sensor data when the sensor MAC changed
                clear();
            }

        } else {
            addAveragedData(inString, sensorProperties);
        }
    }

    private void addDataNewStyle(String inString) {
        String[] x = inString.split(",");
        // New-style lines need more than 22 comma fields; the channel tag is field 0.
        if (x.length > 22) {
            addDataEntry(x, 0, "DATA A", "DATA B");
        }
    }

    public List<ChDualDataPoint> getChDataPoints() {
        // Returns the live list, not a copy.
        return this.chDataPoints;
    }

    public List<ChDualDataPoint> getChAvgDataPoints() {
        return this.chAvgDataPoints;
    }

    /**
     * Checks if this set has data
     * @return true if any channel or averaged data was received
     */
    public boolean hasData() {
        return hasA || hasB || hasOther;
    }

    public int getSensorDataAvgSize() {
        return this.chAvgDataPoints.size();
    }

    public int getSensorDataSize() {
        return this.chDataPoints.size();
    }

    /**
     * Milliseconds since the last received byte or parsed line.
     */
    public long getLastMessageAge() {
        return System.currentTimeMillis() - currentX;
    }
}
