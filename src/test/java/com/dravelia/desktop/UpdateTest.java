/*
 * Runs the update check and download classes against update server processes started through
 * Stubs, which set the JVM HTTP proxy. This class records statuses and finished file paths as the
 * UpdateCallback, and records GUI messages through a DraveLiaGui subclass. os.name and user.home
 * are changed per test to choose the installer kind and its target folder. They are put back after
 * each test, along with the server.
 */
package com.dravelia.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.Stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update check and download, against the update server stand-in reached as the HTTP proxy. */
class UpdateTest implements UpdateCallback {
    /**
     * Callbacks may add to these while the test thread polls them, so copy-on-write lists are
     * used.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<String> completed = new CopyOnWriteArrayList<>();
    private final Stubs stubs = new Stubs();
    /**
     * Captured when each test's instance is created, so restore() puts back the values from before
     * that test.
     */
    private final String osName = System.getProperty("os.name");
    private final String home = System.getProperty("user.home");

    @BeforeAll
    static void startFx() {
        Fx.start();
    }

    @AfterEach
    void restore() throws Exception {
        stubs.stop();
        System.setProperty("os.name", osName);
        System.setProperty("user.home", home);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds.
     */
    private void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "Timed out waiting for " + what + ": " + statuses);
    }

    /**
     * A DraveLiaGui subclass that records statuses and console messages into the list and ignores
     * progress, so UpdateManager gets a full GuiCallback without a window.
     */
    private static GuiCallback recording(List<String> statuses) {
        return new DraveLiaGui() {
            @Override
            public void status(String status) {
                statuses.add(status);
            }

            @Override
            public void progress(double progress) {
            }

            @Override
            public void console(String message, StreamLogPump.StreamType type) {
                statuses.add(message);
            }
        };
    }

    /**
     * No server is started on 18099, so each check fails with an "Error checking" status. The
     * second error shows that the manager starts a new check after a failed one.
     */
    @Test
    void aFailedCheckLeavesTheUpdaterReady() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18099");
        UpdateManager manager = new UpdateManager(recording(statuses));
        manager.runUpdater();
        waitFor("the first error", () -> statuses.stream().filter(s -> s.startsWith("Error checking")).count() == 1);
        manager.runUpdater();
        waitFor("the second error", () -> statuses.stream().filter(s -> s.startsWith("Error checking")).count() == 2);
    }

    /**
     * The server offers the running version. Marking the manager in progress and then completing
     * with a missing file must report the missing file and leave runUpdater able to start a check,
     * which ends in "No update.".
     */
    @Test
    void aMissingUpdateFileLeavesTheUpdaterReady(@TempDir File folder) throws Exception {
        stubs.updateServer(18091, BuildInfo.version(), folder.getPath());
        UpdateManager manager = new UpdateManager(recording(statuses));
        manager.inProgress = true;
        manager.completeUpdate(folder + "/DraveLia-9.9.9.exe");
        assertTrue(statuses.contains("Update file not found."));
        manager.runUpdater();
        waitFor("a check", () -> statuses.contains("No update."));
    }

    /**
     * The installer is 300,000 bytes, all 7 except a final 9. The copy in home holds only its
     * first 100,000 bytes, so the first run must resume the download and end with exactly the
     * server's file. The second run finds the whole file already there and reports that the
     * download is complete.
     */
    @Test
    void windowsDownloadResumesThenFindsItAlreadyDownloaded(@TempDir File folder) throws Exception {
        byte[] installer = new byte[300_000];
        Arrays.fill(installer, (byte) 7);
        installer[299_999] = 9;
        Files.write(new File(folder, "DraveLia-9.9.9.exe").toPath(), installer);
        File home = new File(folder, "home");
        home.mkdir();
        Files.write(new File(home, "DraveLia-9.9.9.exe").toPath(), Arrays.copyOf(installer, 100_000));
        stubs.updateServer(18092, "9.9.9", folder.getPath());
        System.setProperty("os.name", "Windows 10");
        System.setProperty("user.home", home.getPath());

        new DownloadUpdate(this, "9.9.9").execute();
        waitFor("the download", () -> completed.size() == 1);
        assertTrue(statuses.contains("Downloading update 9.9.9..."));
        assertEquals(home + "/DraveLia-9.9.9.exe", completed.get(0));
        assertArrayEquals(installer, Files.readAllBytes(new File(completed.get(0)).toPath()));

        new DownloadUpdate(this, "9.9.9").execute();
        waitFor("the second run", () -> completed.size() == 2);
        assertTrue(statuses.contains("File download completed."));
        assertEquals(installer.length, new File(completed.get(1)).length());
    }

    /**
     * With a Mac os.name the .pkg lands in user.home. With Linux no download is made, so the
     * completed count stays at 1 and only the no-installer status appears.
     */
    @Test
    void macDownloadsThePkgAndOtherSystemsHaveNoInstaller(@TempDir File folder) throws Exception {
        Files.writeString(new File(folder, "DraveLia-9.9.9.pkg").toPath(), "pkg");
        stubs.updateServer(18093, "9.9.9", folder.getPath());
        System.setProperty("user.home", folder.getPath() + "/home");
        new File(folder, "home").mkdir();
        System.setProperty("os.name", "Mac OS X");
        new DownloadUpdate(this, "9.9.9").execute();
        waitFor("the pkg", () -> completed.size() == 1);
        assertEquals(folder + "/home/DraveLia-9.9.9.pkg", completed.get(0));

        System.setProperty("os.name", "Linux");
        new DownloadUpdate(this, "9.9.9").execute();
        waitFor("the answer", () -> statuses.contains("No installer for your OS..."));
        assertEquals(1, completed.size());
    }

    /**
     * Recorded with a prefix, so offered versions can be told apart from status messages in the
     * same list.
     */
    @Override
    public void update(String version) {
        statuses.add("update " + version);
    }

    @Override
    public void completeUpdate(String filePath) {
        completed.add(filePath);
    }

    @Override
    public void status(String message) {
        statuses.add(message);
    }

    @Override
    public void progress(double progress) {
    }

    @Override
    public void done() {
        statuses.add("done");
    }
}
