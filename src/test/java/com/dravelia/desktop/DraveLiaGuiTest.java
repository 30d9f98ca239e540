/*
 * Drives the main window the way a user would, with every widget touch made on the JavaFX thread
 * through Fx. One sensor process on PORT and one update server on port 18081 are started once
 * before all tests. The window's top bar, centre box and status bar are captured once and read by
 * the helpers. All tests share that one window, so JUnit's order annotation matters. Tests 1 and 2
 * run first, because they count update requests from start-up. Unannotated tests fall between them
 * and the Integer.MAX_VALUE test. That last test empties the console the other tests read.
 */
package com.dravelia.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.Stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.StatusBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, run the way a user runs them, with the stand-ins as devices. Clear runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DraveLiaGuiTest {
    /**
     * Shared by every test and stopped only in stopStubs, so any sensor a test adds here stays
     * alive until the class ends.
     */
    private static final Stubs STUBS = new Stubs();
    /**
     * A device name without the /dev/ prefix; Stubs.sensor waits for /dev/ plus this name to
     * appear, and the port list shows it in this bare form.
     */
    private static final String PORT = "cu.usbserial-21";
    private static Stage stage;
    private static DraveLiaGui gui;
    /**
     * The live child list of the top HBox rather than a copy, so button() sees buttons the window
     * swaps in later, such as Disconnect in place of Connect.
     */
    private static List<Node> top;
    private static VBox center;
    private static StatusBar statusBar;

    /**
     * The processes start before the window so that its start-up update check and its first port
     * list find them. The server offers BuildInfo.version(), so the start-up check finds no newer
     * version. user.dir is set before gui.start, so anything the window resolves against the
     * working directory starts in the stubs folder.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        STUBS.sensor(PORT, "--version", "4.02", "--new-version", "6.01");
        STUBS.updateServer(18081, BuildInfo.version(), Stubs.FOLDER.getPath());
        System.setProperty("user.dir", Stubs.FOLDER.getPath());
        Fx.start();
        // The casts fix the layout the tests rely on: a BorderPane root with an HBox on top, a
        // VBox in the centre and a StatusBar at the bottom; any other layout fails every test here
        // with a ClassCastException.
        Fx.run(() -> {
            stage = new Stage();
            gui = new DraveLiaGui();
            gui.start(stage);
            BorderPane root = (BorderPane) stage.getScene().getRoot();
            top = ((HBox) root.getTop()).getChildren();
            center = (VBox) root.getCenter();
            statusBar = (StatusBar) root.getBottom();
        });
    }

    /**
     * The stage is closed on the JavaFX thread before the processes are stopped.
     */
    @AfterAll
    static void stopStubs() throws Exception {
        Fx.run(() -> stage.close());
        STUBS.stop();
    }

    /**
     * Index 0 of the top bar is the port list and index 2 the firmware choice, as the tests use
     * them; the cast is unchecked, so a wrong index only fails where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static ComboBox<String> combo(int index) {
        return (ComboBox<String>) top.get(index);
    }

    /**
     * Matches the exact button text and throws NoSuchElementException when no such button is in
     * the top bar.
     */
    private static Button button(String label) {
        return (Button) top.stream().filter(n -> n instanceof Button && label.equals(((Button) n).getText()))
                .findFirst().orElseThrow();
    }

    /**
     * Holds only while the centre shows the scrolling view; while the static text view is up, the
     * first child is a TextArea and this cast fails.
     */
    private static TextFlow console() {
        return (TextFlow) ((ScrollPane) center.getChildren().get(0)).getContent();
    }

    /**
     * Joins the Text nodes in order and skips any other node type in the flow.
     */
    private static String consoleText() {
        StringBuilder text = new StringBuilder();
        for (Node n : console().getChildren()) {
            if (n instanceof Text) {
                text.append(((Text) n).getText());
            }
        }
        return text.toString();
    }

    /**
     * One Text node must hold both the words and exactly this fill, so words split over two nodes,
     * or shown in another colour, do not match.
     */
    private static boolean consoleHas(String words, Color colour) {
        return console().getChildren().stream().anyMatch(n -> n instanceof Text
                && ((Text) n).getText().contains(words) && colour.equals(((Text) n).getFill()));
    }

    private static Button versionButton() {
        return (Button) statusBar.getLeftItems().get(0);
    }

    /**
     * This test runs first, so the single version.info request it expects is the start-up check
     * alone. The version must be three dotted numbers, such as 1.4.0.
     */
    @Test
    @Order(1)
    void startShowsHowToVersionAndChecksForAnUpdate() throws Exception {
        assertEquals("DraveLia Tools", stage.getTitle());
        assertTrue(BuildInfo.version().matches("\\d+\\.\\d+\\.\\d+"));
        assertEquals(BuildInfo.version(), Fx.call(() -> versionButton().getText()));
        Fx.waitFor("the update check", 20, () -> consoleText().contains("No update."));
        assertTrue(consoleText().contains("How to: Monitoring a sensor's serial port"));
        assertTrue(consoleText().contains("Version: " + BuildInfo.version()));
        assertEquals(1, STUBS.requests("version.info"));
    }

    /**
     * The first press must add one request to the same server. Starting a second server on 18082
     * moves the JVM proxy there, and that server offers 9.9.9. Answering YES reaches the download,
     * which on a system that is neither Windows nor Mac ends in the no-installer message. The
     * later press makes that server's second request, counting the first check. The finally block
     * points the proxy back at 18081 for later checks.
     */
    @Test
    @Order(2)
    void versionButtonChecksAgainAndOffersTheDownload() throws Exception {
        Fx.waitFor("the start-up check", 20, () -> consoleText().contains("No update."));
        int before = STUBS.requests("version.info");
        Fx.run(() -> versionButton().fire());
        Fx.waitFor("a second check", 20, () -> STUBS.requests("version.info") == before + 1);

        Stubs newer = new Stubs();
        newer.updateServer(18082, "9.9.9", Stubs.FOLDER.getPath());
        try {
            Fx.waitFor("the updater to be ready", 20, () -> statusBar.getText().contains("No update."));
            Fx.run(() -> versionButton().fire());
            Fx.answer("There is an update", ButtonType.YES);
            Fx.waitFor("the OS answer", 20, () -> consoleText().contains("No installer for your OS..."));
            Fx.run(() -> versionButton().fire());
            Fx.waitFor("a check after the download ended", 20, () -> newer.requests("version.info") == 2);
            Fx.answer("There is an update", ButtonType.NO);
        } finally {
            newer.stop();
            System.setProperty("http.proxyPort", "18081");
        }
    }

    /**
     * deltaY is passed as both delta and total delta, and a positive value scrolls up. The empty
     * run is queued behind anything the handler posted with runLater, so that work is done before
     * the caller reads the result.
     */
    private static void wheel(double deltaY) throws Exception {
        Fx.run(() -> Event.fireEvent(console(), new ScrollEvent(ScrollEvent.SCROLL, 1, 1, 1, 1, false, false, false, false,
                false, false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
        Fx.run(() -> { });
    }

    /**
     * The 80 lines make the content taller than the view. The sleeps give the log time to reach
     * the console and lay out. Scrolling up must turn auto-scroll off, and a new line must not
     * move the view down. A wheel of -100000 reaches the bottom from anywhere and turns
     * auto-scroll back on.
     */
    @Test
    void scrollingUpPausesTheAutoScroll() throws Exception {
        ScrollPane pane = (ScrollPane) center.getChildren().get(0);
        gui.log("a line\n".repeat(80), StreamLogPump.StreamType.INFO);
        Thread.sleep(300);
        wheel(200);
        assertFalse(Fx.call(() -> gui.scroll));
        double readingAt = Fx.call(pane::getVvalue);
        gui.log("a line while the user reads above\n", StreamLogPump.StreamType.INFO);
        Thread.sleep(300);
        assertTrue(Fx.call(pane::getVvalue) <= readingAt, "the view jumped down from " + readingAt);
        wheel(-100_000);
        assertTrue(Fx.call(() -> gui.scroll));
    }

    /**
     * The second sensor joins STUBS, so it lives until the class ends. The list is checked right
     * after the click with no wait, so the refresh must happen while the click is handled.
     */
    @Test
    void portListIsRefreshedOnEachClick() throws Exception {
        Fx.waitFor("the sensor's port", 5, () -> combo(0).getItems().contains(PORT));
        STUBS.sensor("cu.usbserial-22");
        Fx.run(() -> Event.fireEvent(combo(0), new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        assertTrue(Fx.call(() -> combo(0).getItems().contains("cu.usbserial-22")));
    }

    /**
     * The listener records each progress value the status bar takes during the flash. The
     * reconnect counts only when an "Open port" line comes after the "Hard resetting" line and
     * Disconnect is enabled again. Progress must pass through a value strictly between 0 and 1 and
     * must reach exactly 1.0. Disconnecting at the end hands the port back for the other tests.
     */
    @Test
    void connectStreamsTheSensorAndFlashReconnects() throws Exception {
        Fx.run(() -> combo(0).setValue(PORT));
        Fx.run(() -> button("Connect").fire());
        Fx.waitFor("sensor lines", 20, () -> consoleHas("DATA A,", Color.PURPLE));
        Fx.waitFor("Disconnect", 5, () -> button("Disconnect") != null);

        List<Double> progress = new ArrayList<>();
        Fx.run(() -> statusBar.progressProperty().addListener((o, was, now) -> progress.add(now.doubleValue())));
        Fx.run(() -> combo(2).setValue("sensor-firmware-6.01.bin"));
        Fx.run(() -> button("Flash").fire());
        Fx.waitFor("the flash to end", 30, () -> consoleText().contains("Hard resetting via RTS pin..."));
        Fx.waitFor("the reconnect", 20, () -> consoleText().lastIndexOf("Open port " + PORT)
                > consoleText().indexOf("Hard resetting") && !button("Disconnect").isDisabled());
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 1), progress.toString());
        assertTrue(progress.contains(1.0), progress.toString());

        Fx.run(() -> button("Disconnect").fire());
        Fx.waitFor("Connect", 10, () -> top.contains(button("Connect")) && statusBar.getText().contains("Disconnected."));
    }

    /**
     * The private fields are set by reflection, off the JavaFX thread, before the flash starts.
     * The 2048 in the expected line matches the size of the file written here, which shows that
     * this file, from the temporary folder, was the one flashed.
     */
    @Test
    void aChosenFileIsFlashedFromItsOwnFolder(@TempDir File folder) throws Exception {
        Files.write(new File(folder, "chosen.bin").toPath(), new byte[2048]);
        for (String[] field : new String[][] {{"customFile", "chosen.bin"}, {"customFolder", folder.getPath()}}) {
            Field f = DraveLiaGui.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(gui, field[1]);
        }
        Fx.run(() -> gui.doFirmwareFlash(PORT, "chosen.bin"));
        Fx.waitFor("the chosen file", 30, () -> consoleText().contains("Wrote 2048 bytes at 0x00000000."));
    }

    /**
     * Choosing erase opens a confirmation dialog. NO puts back the firmware file chosen just
     * before, and YES keeps erase as the choice, which is still selected after the erase has run.
     */
    @Test
    void eraseAsksFirstAndNoRestoresTheChoice() throws Exception {
        Fx.run(() -> combo(0).setValue(PORT));
        Fx.run(() -> combo(2).setValue("sensor-firmware-6.01.bin"));
        Fx.run(() -> combo(2).setValue(FlashTools.ERASE_FLASH));
        Fx.answer("Erasing memory will delete", ButtonType.NO);
        Fx.waitFor("the old choice", 5, () -> "sensor-firmware-6.01.bin".equals(combo(2).getValue()));

        Fx.run(() -> combo(2).setValue(FlashTools.ERASE_FLASH));
        Fx.answer("Erasing memory will delete", ButtonType.YES);
        Fx.run(() -> button("Flash").fire());
        Fx.waitFor("the erase", 30, () -> consoleText().contains("Erase firmware on port " + PORT)
                && consoleText().contains("Chip erase completed successfully."));
        assertEquals(FlashTools.ERASE_FLASH, Fx.call(() -> combo(2).getValue()));
    }

    /**
     * Copy and the read of the console share one JavaFX call, so no log line can land between
     * them. The click with click count 5 swaps the scrolling view for a TextArea with the same
     * text, and Enter swaps it back. Clear must leave the flow with no children, which is why this
     * test runs last.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void copyClearAndTheStaticTextView() throws Exception {
        String copied = Fx.call(() -> {
            button("Copy").fire();
            return consoleText();
        });
        assertTrue(copied.startsWith("Welcome to the DraveLia tools."));
        Fx.waitFor("the copied text", 5, () -> copied.equals(Clipboard.getSystemClipboard().getString()));

        String shown = Fx.call(() -> {
            String text = consoleText();
            Event.fireEvent(console(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 5,
                    false, false, false, false, true, false, false, true, false, false, null));
            return text;
        });
        TextArea area = Fx.call(() -> (TextArea) center.getChildren().get(0));
        assertEquals(shown, Fx.call(area::getText));
        Fx.run(() -> Event.fireEvent(area, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
                false, false, false, false)));
        assertTrue(Fx.call(() -> center.getChildren().get(0) instanceof ScrollPane));

        Fx.run(() -> button("Clear").fire());
        assertEquals(0, Fx.call(() -> console().getChildren().size()));
    }

    /**
     * The job files already present are noted so that only the job printed here is read. The first
     * button prints the three lines and empties the text. The job has one ^BC barcode per line,
     * which is why the split count is 3. Each barcode carries the part after the last hyphen, or
     * the whole line when it has none, as in S3. Firing the second and then the third button puts
     * the printed lines back.
     */
    @Test
    void labelWindowPrintsOneRowLabelAndLastRestoresTheText() throws Exception {
        Set<String> before = Set.of(Stubs.LABELS.list());
        Fx.run(() -> button("Label").fire());
        Stage labels = Fx.call(() -> (Stage) Window.getWindows().stream()
                .filter(w -> "Acme Sensor Label Printer".equals(((Stage) w).getTitle())).findFirst().orElseThrow());
        VBox box = Fx.call(() -> (VBox) ((BorderPane) labels.getScene().getRoot()).getCenter());
        TextArea text = (TextArea) box.getChildren().get(0);
        List<Node> buttons = ((HBox) box.getChildren().get(1)).getChildren();

        Fx.run(() -> text.setText("PLX003-PA1001\nPMS5003-2002\nS3"));
        Fx.run(() -> ((Button) buttons.get(0)).fire());
        assertEquals("", Fx.call(text::getText));
        String zpl = Stubs.labelJob(before, "2x1.25-poly-label");
        assertTrue(zpl != null, "no label job on the 2x1.25 queue");
        assertEquals(3, zpl.split("\\^BC", -1).length - 1, zpl);
        assertTrue(zpl.contains("^FD1001^FS") && zpl.contains("^FD2002^FS") && zpl.contains("^FDS3^FS"), zpl);

        Fx.run(() -> ((Button) buttons.get(1)).fire());
        Fx.run(() -> ((Button) buttons.get(2)).fire());
        assertEquals("PLX003-PA1001\nPMS5003-2002\nS3", Fx.call(text::getText));
        Fx.run(labels::close);
    }
}
