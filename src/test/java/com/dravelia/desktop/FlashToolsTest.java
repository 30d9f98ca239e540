/*
 * Drives FlashTools directly, with this test class as both its GUI callback and its data callback.
 * Console messages are kept as "TYPE:message". Data characters go into a buffer in which each
 * newline is followed by the stream type, so checks can tell which stream wrote what. user.dir is
 * changed per test to pick which folder FlashTools runs from, and restored after each test.
 */
package com.dravelia.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.Stubs;
import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FlashTools' error paths and the driver installer, seen through a recording GUI. */
class FlashToolsTest implements GuiCallback, DataCallback {
    /**
     * No sensor process is started on this name in this class; only the scripted upload test uses
     * it.
     */
    private static final String PORT = "cu.usbserial-31";
    /**
     * Read once at class load so restoreWorkingDirectory can put it back after tests that move it.
     */
    private static final String USER_DIR = System.getProperty("user.dir");

    /**
     * Callbacks can add to these while the test thread polls them, so a copy-on-write list and a
     * synchronized StringBuffer are used.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();
    private final StringBuffer data = new StringBuffer();
    private final FlashTools flashTools = new FlashTools(this, this);

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @AfterEach
    void restoreWorkingDirectory() {
        System.setProperty("user.dir", USER_DIR);
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds. The last check asserts with both records
     * in the message.
     */
    private void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "Timed out waiting for " + what + "; data: " + data + " console: " + console);
    }

    /**
     * Matches the type name as a prefix and the words anywhere in the message, so ERROR lines from
     * error() count as well.
     */
    private boolean shown(String words, StreamLogPump.StreamType type) {
        return console.stream().anyMatch(m -> m.startsWith(type + ":") && m.contains(words));
    }

    /**
     * The flash path names the full device path, /dev/cu.missing, while connect names the bare
     * port; both must be reported as errors.
     */
    @Test
    void aPortThatCannotBeOpenedIsShownInRed() throws Exception {
        System.setProperty("user.dir", Stubs.FOLDER.getPath());
        flashTools.doFirmwareFlash("cu.missing", Stubs.FOLDER + "/firmware", "sensor-firmware-6.01.bin", true);
        assertTrue(shown("Could not open port /dev/cu.missing", StreamLogPump.StreamType.ERROR), console.toString());
        flashTools.connect("cu.missing");
        assertTrue(shown("Cannot open port cu.missing", StreamLogPump.StreamType.ERROR), console.toString());
    }

    /**
     * A second SerialPort holds the port open, so the first connect must fail. After that port is
     * closed, connecting again must stream the sensor's lines. The finally block frees the port
     * and stops the sensor even when a check fails.
     */
    @Test
    void aPortThatWasBusyOpensWhenChosenAgain() throws Exception {
        Stubs stubs = new Stubs();
        stubs.sensor("cu.usbserial-32");
        SerialPort other = FlashTools.createPort("cu.usbserial-32");
        try {
            assertTrue(other.openPort());
            flashTools.connect("cu.usbserial-32");
            assertTrue(shown("Cannot open port cu.usbserial-32", StreamLogPump.StreamType.ERROR), console.toString());
            other.closePort();
            flashTools.connect("cu.usbserial-32");
            waitFor("the sensor's lines", () -> data.toString().contains("DATA A,"));
        } finally {
            flashTools.disconnect();
            other.closePort();
            stubs.stop();
        }
    }

    /**
     * The script is written as upload.py into the folder that becomes user.dir, so FlashTools runs
     * it in place of the real tool. It prints its second argument as the baud. good.bin fails only
     * at 460800 with "Invalid head of packet", so the run is retried once at 115200 and succeeds.
     * bad.bin fails at every speed, so the retry gives up. For late.bin, the script exits with
     * code 2 before its background shell writes the message a second later.
     */
    @Test
    void invalidHeadOfPacketRetriesOnceAt115200(@TempDir File folder) throws Exception {
        Files.writeString(new File(folder, "upload.py").toPath(), String.join("\n",
                "import subprocess, sys",
                "print('baud ' + sys.argv[2])",
                "if 'late' in sys.argv[-2]:",
                "    subprocess.Popen(['sh', '-c', 'sleep 1; echo Invalid head of packet >&2'])",
                "    sys.exit(2)",
                "if sys.argv[2] == '460800' or 'bad' in sys.argv[-2]:",
                "    sys.exit('A fatal error occurred: Invalid head of packet')", ""));
        System.setProperty("user.dir", folder.getPath());
        flashTools.doFirmwareFlash(PORT, folder.getPath(), "late.bin", true);
        assertTrue(shown("Failed at 115200 baud, not trying again.", StreamLogPump.StreamType.ERROR), console.toString());
        // Emptied so the next two checks see only messages from the following run.
        console.clear();

        flashTools.doFirmwareFlash(PORT, folder.getPath(), "good.bin", true);
        assertTrue(shown("Retrying at 115200 baud.", StreamLogPump.StreamType.ACTION), console.toString());
        waitFor("the retry", () -> data.toString().contains("baud 115200"));
        assertTrue(!shown("not trying again", StreamLogPump.StreamType.ERROR));

        flashTools.doFirmwareFlash(PORT, folder.getPath(), "bad.bin", true);
        assertTrue(shown("Failed at 115200 baud, not trying again.", StreamLogPump.StreamType.ERROR), console.toString());
    }

    /**
     * The installer is a shell script marked executable, so it can run here while os.name says
     * Windows. installDrivers is queued on the JavaFX thread because it shows a dialog, which
     * Fx.answer closes. The installer's output must then reach the data stream. Only os.name is
     * restored here; restoreWorkingDirectory puts user.dir back.
     */
    @Test
    void usbDriverInstallerRunsFromTheWorkingDirectoryOnWindows(@TempDir File folder) throws Exception {
        File installer = new File(folder, "CH34x_Install_Windows_v3_4.EXE");
        Files.writeString(installer.toPath(), "#!/bin/sh\necho driver installed\n");
        // chmod runs as a process before os.name is changed: Java reads os.name when it starts its first process.
        assertEquals(0, new ProcessBuilder("chmod", "+x", installer.getPath()).start().waitFor());
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        System.setProperty("user.dir", folder.getPath());
        try {
            Platform.runLater(flashTools::installDrivers);
            Fx.answer("After installing the drivers", ButtonType.OK);
            waitFor("the installer's output", () -> data.toString().contains("driver installed"));
        } finally {
            System.setProperty("os.name", os);
        }
    }

    /**
     * Each newline is recorded as a newline followed by its stream type and a colon.
     */
    @Override
    public void data(int c, StreamLogPump.StreamType type) {
        if (c == '\n') {
            data.append('\n').append(type).append(':');
        } else {
            data.append((char) c);
        }
    }

    @Override
    public void console(String message, StreamLogPump.StreamType type) {
        console.add(type + ":" + message);
    }

    /**
     * The callbacks from here on that leave no record are not checked by these tests.
     */
    @Override
    public void progress(double value) {
    }

    @Override
    public void connected() {
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void streamDisconnected(StreamLogPump.StreamType type) {
    }

    /**
     * Recorded as an ERROR line, so shown() treats exceptions like error messages.
     */
    @Override
    public void error(IOException e) {
        console.add("ERROR:" + e.getMessage());
    }

    @Override
    public void status(String message) {
    }

    @Override
    public void exit() {
    }

    @Override
    public void setStatusMessage(String message) {
    }

    @Override
    public void setFlashButtonEnabled() {
    }

    @Override
    public void flasherDone() {
    }
}
