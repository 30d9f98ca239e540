/*
 * Opens the monitor window once for the whole class, on a temporary log folder that holds a
 * console log and an SD CSV. Two virtual sensors are attached: one current, and one on an old
 * version with a newer one to flash. Tests read private fields by reflection (frames, state, lock,
 * image view) and act on the JavaFX thread while holding the monitor's lock, so no frame is
 * redrawn during a check. Mouse actions find a point on a settled frame where wasButtonClicked
 * gives the wanted code, then fire synthetic events on the image view at that point. All tests
 * share the window. Each starts with zoom and selection cleared, and the test that closes frames
 * runs last through @Order.
 */
package com.dravelia.sensormonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.Stubs;
import com.dravelia.sensor.CurrentState;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.stream.IntStream;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The monitor window's jobs with two virtual sensors and a log folder holding history files. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorTest {
    /**
     * Owns the virtual sensors; they are stopped in close.
     */
    private static final Stubs STUBS = new Stubs();
    private static final String LIVE = "cu.usbserial-41";
    private static final String OLD = "cu.usbserial-42";
    /**
     * Same layout as VALUES in SensorParsingTest, but the eighth field (uptime) and the tenth (pm)
     * take integers.
     */
    private static final String DATA = "72.5,41,47.1,1012.4,0.03,21000,-60,%d,5.6,%d,9.6,5.6,8,9.6,33,33,1600,480,80,8,2,0";
    /**
     * Shared by every test; set once in openMonitor.
     */
    private static Path folder;
    private static IncrementalSensorMonitor monitor;
    private static Stage stage;
    private static TestFrames frames;
    private static CurrentState state;
    private static ImageView view;

    @BeforeAll
    static void openMonitor() throws Exception {
        // A fresh folder, so the log files and ignore.txt of earlier runs cannot affect the
        // frames.
        folder = Files.createTempDirectory("monitor");
        // History log for a port with no live sensor: three DATA lines that become a frame of
        // their own.
        Files.writeString(folder.resolve("cu.usbserial-49.log"), String.join("\n",
                "5 2026/01/05T10:00:00z: DATA A," + String.format(DATA, 5, 11),
                "5 2026/01/05T10:00:00z: DATA B," + String.format(DATA, 5, 12),
                "6 2026/01/05T10:00:01z: DATA A," + String.format(DATA, 6, 13), ""));
        // SD CSV with a header and one row of 36 ones after the hardware; it loads as the frame
        // "sd48".
        Files.writeString(folder.resolve("sd48.csv"), "UTCDateTime,mac_address\r\n2026/01/05T11:00:00z,aa:bb:cc:dd:ee:48,"
                + "4.02,PMSX003-A+PMSX003-B+OPENLOG" + ",1".repeat(36) + "\r\n");
        // These options are global and are set before the monitor starts.
        Options.setUserFolder(folder.toString());
        Options.setNoLogToFile(false);
        Options.setAutoUpgrade(true);
        // LIVE reports a current version. OLD reports 4.02 and offers 6.01, so auto upgrade
        // flashes it.
        STUBS.sensor(LIVE, "--mac", "aa:bb:cc:dd:ee:41");
        STUBS.sensor(OLD, "--mac", "aa:bb:cc:dd:ee:42", "--version", "4.02", "--new-version", "6.01");
        System.setProperty("user.dir", Stubs.FOLDER.getPath());
        Fx.start();
        // The stage and the monitor must be built on the JavaFX thread; checked exceptions are
        // wrapped because this lambda cannot throw them.
        Fx.run(() -> {
            try {
                stage = new Stage();
                stage.setWidth(1000);
                stage.setHeight(700);
                monitor = new IncrementalSensorMonitor();
                monitor.start(stage);
                frames = get(monitor, "frames");
                state = get(monitor, "state");
                view = ((ImagePane) get(monitor, "imagePaneAnnotations")).getImageView();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void close() throws Exception {
        Fx.run(() -> stage.close());
        STUBS.stop();
        Options.setUserFolder(null);
    }

    @BeforeEach
    void leaveZoomAndSelection() throws Exception {
        // Zoom and selection persist in the shared window; clearing them means no test depends on
        // the one before.
        locked(() -> {
            state.zoomed = false;
            state.selectedFrame = -1;
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws Exception {
        // Looks only on the object's own class, so a field declared in a superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Runs on the JavaFX thread while no frame is being drawn, as the window's own handlers do. */
    private static <T> T locked(Callable<T> code) throws Exception {
        // The monitor's own lock, taken on the FX thread, so the code cannot run while a frame is
        // drawn.
        Lock lock = get(monitor, "lock");
        return Fx.call(() -> {
            lock.lock();
            try {
                return code.call();
            } finally {
                lock.unlock();
            }
        });
    }

    private static TestFrame frame(String port) {
        // Linear search by port name; returns null when no frame has that port, for example after
        // it is closed.
        for (int i = 0; i < frames.getFrameCount(); i++) {
            if (frames.getFrame(i).getPortInfo().getPortName().equals(port)) {
                return frames.getFrame(i);
            }
        }
        return null;
    }

    private static int index(String port) {
        // Position in drawing order, or -1 when the port has no frame.
        return IntStream.range(0, frames.getFrameCount())
                .filter(i -> frames.getFrame(i).getPortInfo().getPortName().equals(port)).findFirst().orElse(-1);
    }

    private static boolean drawn(String port) {
        try {
            // A frame counts as drawn once its private close field is set; any reflection failure
            // counts as not drawn.
            return frame(port) != null && get(frame(port), "close") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static double width(TestFrame frame) {
        try {
            // Last drawn width from the private field w, or 0 if it cannot be read.
            return get(frame, "w");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Like Callable, but it receives the point that was found and may throw.
     */
    private interface AtSpot<T> {
        T run(Point2D spot) throws Exception;
    }

    /** Where each frame was last drawn. */
    private static String layout() {
        StringBuilder layout = new StringBuilder();
        for (int i = 0; i < frames.getFrameCount(); i++) {
            TestFrame f = frames.getFrame(i);
            // Port, position and width of each frame; two equal strings mean nothing moved or
            // resized.
            layout.append(f.getPortInfo().getPortName()).append(' ').append(f.getX()).append(',').append(f.getY())
                    .append(',').append(width(f)).append(' ');
        }
        return layout.toString();
    }

    /**
     * Runs the code under the lock at a point of the frame where wasButtonClicked gives the code (-1: off every
     * button), once every frame is drawn where it was half a second before. The point is found in the same call,
     * so no draw moves the frame or its buttons in between.
     */
    private static <T> T atSpot(String port, int code, AtSpot<T> action) throws Exception {
        // Gives up after ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        // An array, so the lambda can keep the layout seen on the previous pass.
        String[] last = {null};
        while (true) {
            Object[] result = locked(() -> {
                TestFrame f = frame(port);
                String layout = layout();
                // Settled means unchanged since the pass half a second ago, so the first pass
                // never acts.
                boolean settled = layout.equals(last[0]);
                last[0] = layout;
                if (!settled || !drawn(port)) {
                    return null;
                }
                // Scans a 1000 by 700 area on a 2-pixel grid, from one pixel inside the frame's
                // corner; the first matching point is used.
                for (double y = f.getY() + 1; y < f.getY() + 700; y += 2) {
                    for (double x = f.getX() + 1; x < f.getX() + 1000; x += 2) {
                        if (f.mouseIsOver(x, y) && f.wasButtonClicked(x, y) == code) {
                            // Wrapped so that an action returning null is not mistaken for finding
                            // no spot.
                            return new Object[] {action.run(new Point2D(x, y))};
                        }
                    }
                }
                return null;
            });
            if (result != null) {
                @SuppressWarnings("unchecked")
                T value = (T) result[0];
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no spot " + code + " on " + port);
            }
            // Waits for the next draw before looking again.
            Thread.sleep(500);
        }
    }

    private static void click(String port, int code) throws Exception {
        // Left click at the first point found for the code.
        atSpot(port, code, at -> fire(MouseEvent.MOUSE_CLICKED, at, MouseButton.PRIMARY));
    }

    private static Void fire(EventType<MouseEvent> type, Point2D at, MouseButton button) {
        // Turns the view-local point into scene coordinates for the event.
        Point2D scene = view.localToScene(at);
        // Click count 1, flagged as synthesized. The primary or secondary down flag follows the
        // button, so MouseButton.NONE sets neither.
        Event.fireEvent(view, new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(), button, 1,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
                true, false, false, null));
        // Returns Void, so fire can be an AtSpot action by itself.
        return null;
    }

    private static void waitForData(String port) throws Exception {
        // Waits until the frame has more than two readings and its type reads PA-II, which means
        // the hardware line has come in as well.
        Fx.waitFor("data from " + port, 40, () -> frame(port) != null && frame(port).sensor.sensorData.getSensorDataSize() > 2
                && "PA-II".equals(frame(port).sensor.sensorProperties.getType()));
    }

    @Test
    void drawingAreaFillsTheWindowAndFollowsAResize() throws Exception {
        ImagePane pane = get(monitor, "imagePane");
        // Waits for the first draw, so the pane has its size.
        Fx.waitFor("a drawn image", 10, () -> view.getImage() != null);
        double width = Fx.call(pane::getW);
        // The pane takes the full width of the window's root, within one pixel.
        assertEquals(Fx.call(() -> ((BorderPane) stage.getScene().getRoot()).getWidth()), width, 1);
        Fx.run(() -> stage.setWidth(800));
        // Shrinking the stage from 1000 to 800 must cut the pane by more than 150, and the image
        // must match the pane's new whole-pixel width.
        Fx.waitFor("the smaller image", 10, () -> pane.getW() < width - 150 && view.getImage().getWidth() == (int) pane.getW());
    }

    @Test
    void oneFramePerPortInPortOrderWithTheSensorsDetails() throws Exception {
        waitForData(LIVE);
        TestFrame live = frame(LIVE);
        assertEquals("aa:bb:cc:dd:ee:41", live.sensor.sensorProperties.getMac());
        assertEquals("6.01", live.sensor.sensorProperties.getVersion());
        assertEquals("PMSX003-A+PMSX003-B+BME280", live.sensor.sensorProperties.getHardware());
        // Frames are sorted by port name: sd48, then -41, -42 and the history log -49.
        assertTrue(index("sd48") < index(LIVE) && index(LIVE) < index(OLD) && index(OLD) < index("cu.usbserial-49"),
                index("sd48") + " " + index(LIVE) + " " + index(OLD) + " " + index("cu.usbserial-49"));
        assertEquals("A-41", live.getPortInfo().getPortDescriptiveName());
        // Every point of the live frame has channel R or A on its A side.
        assertTrue(live.sensor.sensorData.getChDataPoints().stream().allMatch(p -> p.a.channel == 'R' || p.a.channel == 'A'));
    }

    @Test
    void linesAreLoggedAndHistoryIsLoadedFromTheFolder() throws Exception {
        waitForData(LIVE);
        // Each received line is appended to <port>.log in the user folder, ending in CRLF.
        String log = Files.readString(folder.resolve(LIVE + ".log"));
        assertTrue(log.contains(": DATA A,") && log.contains(" MAC: aa:bb:cc:dd:ee:41\r\n"), log);

        TestFrame history = frame("cu.usbserial-49");
        // The history log's three lines give three readings; the first point takes its time from
        // its line, and the second carries B's pm of 12.
        assertEquals(3, history.sensor.sensorData.getSensorDataSize());
        assertEquals(Utils.getTimeFromString("2026-01-05T10:00:00Z"), history.sensor.sensorData.getChDataPoints().get(0).x);
        assertEquals(12, history.sensor.sensorData.getChDataPoints().get(1).b.getParam("pm_2_5_CF_1"));
        TestFrame sd = frame("sd48");
        assertEquals(1, sd.sensor.sensorData.getSensorDataAvgSize());
        // The SD file loads as PA-II-SD because its hardware names a logger, and it takes the MAC
        // from the row.
        assertEquals("PA-II-SD", sd.sensor.sensorProperties.getType());
        assertEquals("aa:bb:cc:dd:ee:48", sd.sensor.sensorProperties.getMac());
    }

    @Test
    void anOldSensorIsFlashedOnceAndReportsTheNewVersion() throws Exception {
        // Waits up to 60 for OLD to be flashed and report 6.01; its MAC must stay the same.
        Fx.waitFor("the upgrade", 60, () -> frame(OLD) != null && "6.01".equals(frame(OLD).sensor.sensorProperties.getVersion()));
        assertEquals("aa:bb:cc:dd:ee:42", frame(OLD).sensor.sensorProperties.getMac());
    }

    @Test
    void keysSetTheShareOfPointsAndToggleSeries() throws Exception {
        HBox top = Fx.call(() -> (HBox) ((BorderPane) stage.getScene().getRoot()).getTop());
        Label share = (Label) top.getChildren().get(1);
        // Releasing the digit 5 sets the share of points to 50%.
        Fx.run(() -> Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "5", "5", KeyCode.DIGIT5, false, false, false, false)));
        assertEquals("50% of points", Fx.call(share::getText));
        assertEquals(50, state.showSize);
        // Each key toggles its flag when pressed. After one round Shift is on and the rest are
        // off, so they started the other way round, and a second round restores them.
        for (KeyCode key : new KeyCode[] {KeyCode.SHIFT, KeyCode.R, KeyCode.A, KeyCode.B, KeyCode.L, KeyCode.M}) {
            Fx.run(() -> Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false)));
        }
        assertTrue(state.isShift && !state.isR && !state.isA && !state.isB && !state.isLive && !state.isMedian);
        for (KeyCode key : new KeyCode[] {KeyCode.SHIFT, KeyCode.R, KeyCode.A, KeyCode.B, KeyCode.L, KeyCode.M}) {
            Fx.run(() -> Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false)));
        }
        assertTrue(!state.isShift && state.isR && state.isA && state.isB && state.isLive && state.isMedian);

        TabPane tabs = (TabPane) top.getChildren().get(0);
        // Selecting the last tab turns maximize on and leaves pm_2_5_CF_1 as the selected tab.
        // Selecting it again turns maximize off.
        Fx.run(() -> tabs.getSelectionModel().select(tabs.getTabs().size() - 1));
        assertTrue(state.maximize);
        assertEquals("pm_2_5_CF_1", Fx.call(() -> tabs.getSelectionModel().getSelectedItem().getId()));
        Fx.run(() -> tabs.getSelectionModel().select(tabs.getTabs().size() - 1));
        assertFalse(state.maximize);
        // The first tab sets the parameter to pm_1_0_ATM.
        Fx.run(() -> tabs.getSelectionModel().select(0));
        assertEquals("pm_1_0_ATM", state.parameterName);
        Fx.run(() -> tabs.getSelectionModel().select(5));
    }

    @Test
    void dragZoomsClickSelectsAndRightClickClearsTheSelectedFrame() throws Exception {
        waitForData(LIVE);
        // A move, two drags and a release are all fired in one locked call at the same point. A
        // drag of 80 by 80 must zoom, with a positive view width.
        boolean zoomed = atSpot(LIVE, -1, inside -> {
            fire(MouseEvent.MOUSE_MOVED, inside, MouseButton.NONE);
            fire(MouseEvent.MOUSE_DRAGGED, inside.add(40, 40), MouseButton.PRIMARY);
            fire(MouseEvent.MOUSE_DRAGGED, inside.add(80, 80), MouseButton.PRIMARY);
            fire(MouseEvent.MOUSE_RELEASED, inside.add(80, 80), MouseButton.PRIMARY);
            return state.zoomed && state.viewW > 0;
        });
        assertTrue(zoomed);
        click(LIVE, -1); // the click that ends the drag
        // A plain click inside the frame then leaves zoom.
        click(LIVE, -1);
        assertFalse(state.zoomed);

        // A primary click selects this frame. A secondary click keeps the selection but clears the
        // sensor's readings and version.
        atSpot(LIVE, -1, inside -> {
            fire(MouseEvent.MOUSE_CLICKED, inside, MouseButton.PRIMARY);
            int selected = state.selectedFrame;
            assertEquals(index(LIVE), selected);
            fire(MouseEvent.MOUSE_CLICKED, inside, MouseButton.SECONDARY);
            assertEquals(selected, state.selectedFrame);
            assertEquals(0, frame(LIVE).sensor.sensorData.getSensorDataSize());
            assertEquals("", frame(LIVE).sensor.sensorProperties.getVersion());
            return null;
        });
        // Another click clears the selection.
        click(LIVE, -1);
        assertEquals(-1, state.selectedFrame);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void frameButtonsPrintOnlyTheExpectedTypeIgnoreThePortAndClose() throws Exception {
        waitForData(LIVE);
        @SuppressWarnings("unchecked")
        ComboBox<String> expect = (ComboBox<String>) get(monitor, "expect");
        // Label files already present, so only the new print jobs are counted.
        Set<String> before = Set.of(Stubs.LABELS.list());
        // With PA-I expected, printing this PA-II sensor is refused, and the frame shows that in
        // buttonAction.
        Fx.run(() -> expect.setValue("PA-I"));
        click(LIVE, 1);
        assertEquals("Cannot print unexpected", get(frame(LIVE), "buttonAction"));
        Fx.run(() -> expect.setValue("PA-II"));
        // Buttons 1 and 3 with the matching type; between them they give three label files.
        click(LIVE, 1);
        click(LIVE, 3);
        Fx.run(() -> expect.setValue("Expect"));
        // Waits up to about ten seconds for the three new files.
        for (int i = 0; i < 100 && Stubs.LABELS.list().length < before.size() + 3; i++) {
            Thread.sleep(100);
        }
        List<String> queues = new ArrayList<>();
        for (String name : Stubs.LABELS.list()) {
            if (!before.contains(name)) {
                // Drops the numbered .zpl ending to leave the label kind.
                queues.add(name.replaceAll("-\\d+\\.zpl", ""));
            }
        }
        Collections.sort(queues);
        assertEquals(List.of("3x2-paper-label", "3x2-paper-label", "4x2-poly-label"), queues);

        // Button 4 adds the port to ignore.txt and marks it not to use; a second press removes
        // both.
        click(LIVE, 4);
        assertTrue(Files.readString(folder.resolve("ignore.txt")).contains(LIVE + "\n"));
        assertTrue(frame(LIVE).sensor.doNotUsePort());
        click(LIVE, 4);
        assertFalse(Files.readString(folder.resolve("ignore.txt")).contains(LIVE));
        assertFalse(frame(LIVE).sensor.doNotUsePort());

        TestFrame sd = frame("sd48");
        double width = width(sd);
        TestFrame history = frame("cu.usbserial-49");
        double x = history.getX();
        double y = history.getY();
        // Selecting sd48 draws it alone, so it must get wider than its earlier width.
        click("sd48", -1);
        assertEquals(index("sd48"), state.selectedFrame);
        Fx.waitFor("the selected frame drawn alone", 10, () -> width(sd) > width);
        // Button 0 removes the selected frame, clears the selection, and moves the frames that
        // remain.
        click("sd48", 0);
        assertTrue(frame("sd48") == null && state.selectedFrame == -1, "selected " + state.selectedFrame);
        Fx.waitFor("the frames laid out anew", 10, () -> history.getX() != x || history.getY() != y);

        int count = Fx.call(frames::getFrameCount);
        // Button 0 on the history frame closes it, leaving one frame fewer.
        boolean closed = atSpot("cu.usbserial-49", 0, close -> {
            fire(MouseEvent.MOUSE_CLICKED, close, MouseButton.PRIMARY);
            return frames.getFrameCount() == count - 1 && frame("cu.usbserial-49") == null;
        });
        assertTrue(closed);
    }

    @Test
    void sensorCareOptionsAreKeptInPreferences() throws Exception {
        HBox footer = Fx.call(() -> (HBox) ((BorderPane) stage.getScene().getRoot()).getBottom());
        for (Node n : footer.getChildren()) {
            // Every footer checkbox except Log to file sets Auto Upgrade or Reset on connect in
            // Options. Both start true; the first fire turns the option off and the second turns
            // it back on.
            if (n instanceof CheckBox && !"Log to file".equals(((CheckBox) n).getText())) {
                CheckBox box = (CheckBox) n;
                Fx.run(box::fire);
                assertFalse(box.getText().equals("Auto Upgrade") ? Options.isAutoUpgrade() : Options.isResetOnConnect());
                Fx.run(box::fire);
                assertTrue(box.getText().equals("Auto Upgrade") ? Options.isAutoUpgrade() : Options.isResetOnConnect());
            }
        }
    }
}
