/*
 * Feeds lines of sensor console text and SD-card rows through SensorData.parseData into one
 * SensorProperties, then checks the version, MAC, hardware, type and channel readings that were
 * kept. JUnit makes a new instance for each test, so data and properties start empty every time.
 * The auto-upgrade flag in Options is global, so it is set back to true after each test. The last
 * test drives SensorConnector one character at a time, as a serial stream would. It starts the
 * JavaFX toolkit and points user.dir at the Stubs folder before a flash can begin.
 */
package com.dravelia.sensor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.Stubs;
import com.dravelia.desktop.FlashTools;
import com.dravelia.desktop.StreamLogPump;
import com.dravelia.sensordata.ChData;
import com.dravelia.sensormonitor.Options;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the sensor prints, as SensorData, SensorProperties, ChData and SensorConnector read it. */
class SensorParsingTest {
    /**
     * Fixed receive time for every line that read parses, so stored points do not depend on the
     * clock.
     */
    private static final long NOW = 1_797_498_000_000L;
    /**
     * Twenty-two values follow the channel letter. The tenth is left as %s so each line carries
     * its own pm, which reads back as pm_2_5_CF_1.
     */
    private static final String VALUES = "72.5,41,47.1,1012.4,0.03,21000,-60,5,5.6,%s,9.6,5.6,8,9.6,33,33,1600,480,80,8,2,0";
    private final SensorData data = new SensorData();
    private final SensorProperties properties = new SensorProperties();

    @AfterEach
    void restoreOptions() {
        Options.setAutoUpgrade(true);
    }

    /**
     * Order matters: later lines, such as a new MAC or the other channel's reading, act on the
     * state that earlier lines left.
     */
    private void read(String... lines) {
        for (String line : lines) {
            data.parseData(line, properties, NOW);
        }
    }

    /**
     * Uptime 5, a timestamp, "DATA", the channel letter, then VALUES with pm put in the tenth
     * field.
     */
    private static String dataLine(char channel, String pm) {
        return "5 2026/12/17T09:00:00z: DATA " + channel + "," + String.format(VALUES, pm);
    }

    @Test
    void versionMacHardwareAndType() {
        // With auto upgrade off, reading version 4.02 below does not set shouldFlash (see
        // autoUpgradeMarksOnlyOldVersions).
        Options.setAutoUpgrade(false);
        // A blank line sent through the two-argument parseData must not throw.
        assertDoesNotThrow(() -> data.parseData("   ", properties));
        // The leading number becomes uptime and the text after "Ver: " becomes the version.
        read("12 Ver: 6.01");
        assertEquals("6.01", properties.getVersion());
        assertEquals("12", properties.getUptime());
        // A bare "4.02" replaces 6.01, but "4.0.2" is not taken, so the version stays 4.02.
        read("4.02", "4.0.2");
        assertEquals("4.02", properties.getVersion());
        // MACs are lowercased; "1:2:3", with too few parts, is ignored and the earlier MAC is
        // kept.
        read("13 MAC: AA:bb:cc:dd:ee:01", "13 MAC: 1:2:3");
        assertEquals("aa:bb:cc:dd:ee:01", properties.getMac());
        // A hardware string naming both the A and B particle sensors gives type PA-II.
        read("14 Hardware: PMSX003-A+PMSX003-B+BME280", "15 Checking update.dravelia.example");
        assertEquals("PMSX003-A+PMSX003-B+BME280", properties.getHardware());
        assertEquals("PA-II", properties.getType());
        // A later line naming only the A sensor leaves the type at PA-II.
        read("16 Hardware: PMSX003-A", "17 Checking update.dravelia.example");
        assertEquals("PA-II", properties.getType());

        // setHardware derives the type at once: A with DS3231 gives PA-I-SD, B with OPENLOG gives
        // PA-II-SD, and BME280 alone gives "??".
        properties.setHardware("PMSX003-A+DS3231");
        assertEquals("PA-I-SD", properties.getType());
        properties.setHardware("PMSX003-B+OPENLOG");
        assertEquals("PA-II-SD", properties.getType());
        properties.setHardware("BME280");
        assertEquals("??", properties.getType());
    }

    @Test
    void aNewMacClearsTheDataButTheSameMacKeepsIt() {
        // One A line and one B line give two stored readings under the first MAC.
        read("1 MAC: aa:bb:cc:dd:ee:01", dataLine('A', "8"), dataLine('B', "9"));
        assertEquals(2, data.getSensorDataSize());
        // The same MAC in capitals is equal after lowercasing, so nothing is cleared; a different
        // MAC drops all readings.
        read("2 MAC: AA:BB:CC:DD:EE:01");
        assertEquals(2, data.getSensorDataSize());
        read("3 MAC: aa:bb:cc:dd:ee:02");
        assertEquals(0, data.getSensorDataSize());
        assertFalse(data.hasData());
    }

    @Test
    void readingsArePairedWithTheOtherChannelsLast() {
        // Five lines give four points. A's 1 and 2 pair with NaN because B has sent nothing yet,
        // B's 3 pairs with A's 2, and B's 4 shows up only beside A's 5.
        read(dataLine('A', "1"), dataLine('A', "2"), dataLine('B', "3"), dataLine('B', "4"), dataLine('A', "5"));
        List<String> pairs = new ArrayList<>();
        for (var p : data.getChDataPoints()) {
            pairs.add(p.a.getParam("pm_2_5_CF_1") + "/" + p.b.getParam("pm_2_5_CF_1"));
        }
        assertEquals(List.of("1.0/NaN", "2.0/NaN", "2.0/3.0", "5.0/4.0"), pairs);
        // A 33 from VALUES reads back as aqi_ATM, and the point's uptime is 5.
        assertEquals(33, data.getChDataPoints().get(3).a.getParam("aqi_ATM"));
        assertEquals(5, data.getChDataPoints().get(3).a.getParam("uptime"));

        // A line stamped with receive time 1000 instead of NOW leaves the size at four.
        data.parseData(dataLine('A', "6"), properties, 1_000L);
        assertEquals(4, data.getSensorDataSize());
        // Two short line formats, "B pm2.5:" and "A: … pm: … aqi:", together fill the point at
        // index 5: A pm 7.5, B pm 12.5, A aqi_CF_1 31.
        data.parseData("100 12:00 B pm2.5: 12.5 x", properties, NOW);
        data.parseData("100 12:00 A: 8 pm:7.5 aqi:31", properties, NOW);
        assertEquals("7.5/12.5 31.0", data.getChDataPoints().get(5).a.getParam("pm_2_5_CF_1") + "/"
                + data.getChDataPoints().get(5).b.getParam("pm_2_5_CF_1") + " " + data.getChDataPoints().get(5).a.getParam("aqi_CF_1"));
        // A short-format line with no pm field gives NaN for pm_2_5_CF_1 rather than an error.
        assertTrue(Double.isNaN(new ChData(new String[] {"100", "12:00", "A:", "8"}, 'R', 'A').getParam("pm_2_5_CF_1")));
    }

    @Test
    void sdRowsOfFortyFieldsBecomeAveragedPoints() {
        // SD row: timestamp, MAC, version, hardware, then columns 4 to 39, each holding its own
        // index, so every param read back names the column it came from.
        StringBuilder row = new StringBuilder("2026/12/17T09:00:00z,aa:bb:cc:dd:ee:03,4.02,PMSX003-A+PMSX003-B");
        for (int i = 4; i < 40; i++) {
            row.append(',').append(i);
        }
        // Three rows: the full row, one cut before column 36, and one whose timestamp lacks the
        // trailing z. Only one averaged point is expected from them.
        read(row.toString(), row.substring(0, row.lastIndexOf(",36,")), row.toString().replace("00z", "00"));
        assertEquals(1, data.getSensorDataAvgSize());
        assertTrue(data.hasData());
        // An SD row also fills the MAC, version and type in properties.
        assertEquals("aa:bb:cc:dd:ee:03 4.02 PA-II", properties.getMac() + " " + properties.getVersion() + " " + properties.getType());
        ChData a = data.getChAvgDataPoints().get(0).a;
        ChData b = data.getChAvgDataPoints().get(0).b;
        // A reads temperature from column 4, pm from 13 and the particle count from 21. B's pm and
        // count sit 14 columns later, at 27 and 35, and B shares temperature column 4.
        assertEquals(List.of(4.0, 13.0, 21.0), List.of(a.getParam("current_temp_f"), a.getParam("pm_2_5_CF_1"), a.getParam("p_0_5")));
        assertEquals(List.of(4.0, 27.0, 35.0), List.of(b.getParam("current_temp_f"), b.getParam("pm_2_5_CF_1"), b.getParam("p_0_5")));
    }

    @Test
    void autoUpgradeMarksOnlyOldVersions() {
        // With auto upgrade on, each of these older versions sets shouldFlash on a fresh
        // SensorProperties.
        for (String version : new String[] {"2.50", "3.10", "4.02"}) {
            SensorProperties old = new SensorProperties();
            old.setVersion(version);
            assertTrue(old.shouldFlash, version);
        }
        properties.setVersion("6.01");
        assertFalse(properties.shouldFlash);
        // With auto upgrade off, even an old version is not marked.
        Options.setAutoUpgrade(false);
        properties.setVersion("4.02");
        assertFalse(properties.shouldFlash);
    }

    @Test
    void connectorSplitsLinesAndFlashesOnReadyOrSilence() throws Exception {
        List<String> lines = new ArrayList<>();
        // Only data lines are collected; the other callbacks do nothing.
        SensorConnector connector = new SensorConnector("cu.none", new SensorConnectorCallback() {
            public void console(String text, StreamLogPump.StreamType type) {
            }

            public void data(String line) {
                lines.add(line);
            }

            public void disconnected() {
            }

            public void activity() {
            }
        });
        // \r and \n each end a line, the empty line between two \n is still delivered, and the
        // unterminated tail "c3" stays as the current status.
        for (char c : "a1\rb2\n\nc3".toCharArray()) {
            connector.data(c, StreamLogPump.StreamType.DATA);
        }
        assertEquals(List.of("a1", "b2", ""), lines);
        assertEquals("c3", connector.getCurrentStatus());
        assertFalse(connector.isConnected());
        // Connecting to a port name with no device behind it leaves the connector closed.
        connector.connect();
        assertFalse(connector.isConnected(), "a port that is gone stays closed");

        // A flash needs the JavaFX toolkit and user.dir set to the Stubs folder.
        Fx.start();
        System.setProperty("user.dir", Stubs.FOLDER.getPath());
        Options.setAutoUpgrade(false);
        // A "ready" line with auto upgrade off must not start a flash.
        for (char c : " ready\n".toCharArray()) {
            connector.data(c, StreamLogPump.StreamType.DATA);
        }
        assertFalse(connector.isConnected(), "'ready' flashes only with Auto Upgrade on");
        Options.setAutoUpgrade(true);
        // No line end is needed: the partial text " ready" starts a flash once auto upgrade is on,
        // and isConnected then reports true.
        for (char c : " ready".toCharArray()) {
            connector.data(c, StreamLogPump.StreamType.DATA);
        }
        assertTrue(connector.isConnected(), "a line with 'ready' starts a flash");
        // Kept so the check below can confirm that a further "ready" reuses the running
        // FlashTools.
        FlashTools running = connector.flashTools;
        for (char c : " ready".toCharArray()) {
            connector.data(c, StreamLogPump.StreamType.DATA);
        }
        assertSame(running, connector.flashTools, "no second flash while one runs");

        // A sensor that sends nothing: the first two handleConnected checks leave it closed, and
        // the third starts a flash.
        Sensor silent = new Sensor("cu.none", false, false);
        silent.handleConnected();
        silent.handleConnected();
        assertFalse(silent.isConnected());
        silent.handleConnected();
        assertTrue(silent.isConnected(), "the third check of a silent sensor flashes it");
    }
}
