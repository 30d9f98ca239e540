package com.dravelia.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.Stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FlashTools with the virtual sensor and the flasher stand-in, seen through a recording GUI. */
class FlashToolsTest implements GuiCallback, DataCallback {
    private static final Stubs STUBS = new Stubs();
    private static final String PORT = "cu.usbserial-31";

    private final List<String> console = new CopyOnWriteArrayList<>();
    private final List<Double> progress = new CopyOnWriteArrayList<>();
    private final StringBuffer data = new StringBuffer();
    private final StringBuffer connections = new StringBuffer();
    private final FlashTools flashTools = new FlashTools(this, this);

    @BeforeAll
    static void startSensor() throws Exception {
        STUBS.sensor(PORT);
        Fx.start();
    }

    @AfterAll
    static void stopSensor() throws Exception {
        STUBS.stop();
    }

    @AfterEach
    void closePort() {
        flashTools.shutdown();
        System.setProperty("user.dir", Stubs.FOLDER.getPath());
    }

    private void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "Timed out waiting for " + what + "; data: " + data + " console: " + console);
    }

    private boolean shown(String words, StreamLogPump.StreamType type) {
        return console.stream().anyMatch(m -> m.startsWith(type + ":") && m.contains(words));
    }

    @Test
    void connectStreamsTheSensorsLinesUntilDisconnect() throws Exception {
        assertTrue(flashTools.getPortNames().contains(PORT));
        flashTools.connect(PORT);
        waitFor("sensor data", () -> data.toString().contains("DATA:") && data.toString().contains(": DATA A,"));
        assertEquals("connected ", connections.toString());
        flashTools.disconnect();
        assertTrue(connections.toString().endsWith("disconnected "));
    }

    @Test
    void flashSendsTheImageAndReportsProgress() throws Exception {
        System.setProperty("user.dir", Stubs.FOLDER.getPath());
        flashTools.doFirmwareFlash(PORT, Stubs.FOLDER + "/firmware", "sensor-firmware-6.01.bin", true);
        waitFor("the end of the flash", () -> data.toString().contains("Hard resetting via RTS pin..."));
        assertTrue(shown("Flashing firmware sensor-firmware-6.01.bin on port " + PORT, StreamLogPump.StreamType.ACTION));
        assertTrue(data.toString().contains("Writing at 0x00000400... (12 %)"));
        assertTrue(progress.contains(0.12) && progress.contains(1.0), progress.toString());
    }

    @Test
    void eraseRunsEraseFlash() throws Exception {
        flashTools.doFirmwareFlash(PORT, null, FlashTools.ERASE_FLASH, true);
        waitFor("the erase", () -> data.toString().contains("Chip erase completed successfully."));
        assertTrue(shown("Erase firmware on port " + PORT, StreamLogPump.StreamType.ACTION));
    }

    @Test
    void aPortThatCannotBeOpenedIsShownInRed() throws Exception {
        flashTools.doFirmwareFlash("cu.missing", Stubs.FOLDER + "/firmware", "sensor-firmware-6.01.bin", true);
        assertTrue(shown("Could not open port /dev/cu.missing", StreamLogPump.StreamType.ERROR), console.toString());
    }

    @Test
    void invalidHeadOfPacketRetriesOnceAt115200(@TempDir File folder) throws Exception {
        Files.writeString(new File(folder, "upload.py").toPath(), String.join("\n",
                "import sys",
                "print('baud ' + sys.argv[2])",
                "if sys.argv[2] == '460800' or 'bad' in sys.argv[-2]:",
                "    sys.exit('A fatal error occurred: Invalid head of packet')", ""));
        System.setProperty("user.dir", folder.getPath());
        flashTools.doFirmwareFlash(PORT, folder.getPath(), "good.bin", true);
        assertTrue(shown("Retrying at 115200 baud.", StreamLogPump.StreamType.ACTION), console.toString());
        waitFor("the retry", () -> data.toString().contains("baud 115200"));
        assertTrue(!shown("not trying again", StreamLogPump.StreamType.ERROR));

        flashTools.doFirmwareFlash(PORT, folder.getPath(), "bad.bin", true);
        assertTrue(shown("Failed at 115200 baud, not trying again.", StreamLogPump.StreamType.ERROR), console.toString());
    }

    @Test
    void usbDriverInstallerRunsFromTheWorkingDirectoryOnWindows(@TempDir File folder) throws Exception {
        File installer = new File(folder, "CH34x_Install_Windows_v3_4.EXE");
        Files.writeString(installer.toPath(), "#!/bin/sh\necho driver installed\n");
        assertTrue(installer.setExecutable(true));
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

    @Override
    public void progress(double value) {
        progress.add(value);
    }

    @Override
    public void connected() {
        connections.append("connected ");
    }

    @Override
    public void disconnected() {
        connections.append("disconnected ");
    }

    @Override
    public void streamDisconnected(StreamLogPump.StreamType type) {
    }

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
