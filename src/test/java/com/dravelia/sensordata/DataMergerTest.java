/*
 * Runs the SD data tool's merge on a temporary folder of card files and checks what it writes to a
 * merged folder. The files are written first, then DataMerger is started on a new Stage on the
 * JavaFX thread, with its source and destination fields set directly. The test fires the merge
 * button and waits for "Merge Complete" in the results and for the button to be enabled again. It
 * then reads the per-MAC CSVs, the merged log and text files, and the saved results. Last it fires
 * the second button, which opens the monitor window on the merged folder, and closes both windows.
 */
package com.dravelia.sensordata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.desktop.DraveLiaGui;
import com.dravelia.sensormonitor.Options;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SD Data Tool on a folder of SD card files. */
class DataMergerTest {
    /**
     * Hardware with both particle sensors and a logger, as an SD card writes it.
     */
    private static final String HW = "PMSX003-A+PMSX003-B+OPENLOG";
    /** Firmware 3 rows have no AQI columns: pm2.5 ATM 20 and CF_1 35.4 on A, 12 and 55.4 on B. */
    private static final String OLD_ROW = "aa:bb:cc:dd:ee:01,3.00," + HW + ",70,40,45,1010,0.01,20000,-50,100,"
            + "10,20,30,15,35.4,40,1,2,3,4,5,6,"
            + "11,12,13,14,55.4,16,7,8,9,10,11,12";
    /**
     * Firmware 4 row: the same readings with AQI 68,100 after A's particle counts and 50,150 after
     * B's, plus one trailing field.
     */
    private static final String NEW_ROW = "aa:bb:cc:dd:ee:02,4.02," + HW + ",70,40,45,1010,0.01,20000,-50,100,"
            + "10,20,30,15,35.4,40,68,100,1,2,3,4,5,6,11,12,13,14,55.4,16,50,150,7,8,9,10,11,12,0";

    @Test
    void cleanAndMergeWritesOneCsvPerMacAndTheResults(@TempDir Path source) throws Exception {
        // A header, two dated rows (old and new firmware) and one old row stamped at the epoch
        // start.
        Files.writeString(source.resolve("SD1.CSV"), "UTCDateTime,mac_address,firmware_ver\r\n"
                + "2026/12/17T09:00:00z," + OLD_ROW + "\r\n2026/12/17T09:02:00z," + NEW_ROW + "\r\n"
                + "1970/01/01T00:00:00z," + OLD_ROW + "\r\n");
        // The trailing space after "ready" is expected to be gone in the merged log.
        Files.writeString(source.resolve("boot.log"), "booting\r\nSD card ready \r\n");
        Files.writeString(source.resolve("notes.txt"), "a note\r\n");
        // A CSV with no header, named like an earlier merge output; the results list it as 0, 0,
        // 0.
        Files.writeString(source.resolve("old-merged.csv"), "2026/12/17T09:00:00z," + OLD_ROW + "\r\n");
        Path merged = source.resolve("merged");
        Fx.start();
        DataMerger merger = new DataMerger();
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            merger.start(s, new DraveLiaGui());
            merger.fileLocation.setText(source.toString());
            merger.fileDestination.setText(merged.toString());
            return s;
        });
        HBox buttons = Fx.call(() -> (HBox) ((BorderPane) stage.getScene().getRoot()).getBottom());
        // Every button is enabled directly, because the fields were set without any typing.
        Fx.run(() -> buttons.getChildren().forEach(b -> b.setDisable(false)));
        Button merge = (Button) buttons.getChildren().get(0);
        // Merge is the first button. It must be disabled right after it is fired, while the merge
        // runs in the background.
        assertTrue(Fx.call(() -> {
            merge.fire();
            return merge.isDisabled();
        }), "a second merge can start while one runs");
        Fx.waitFor("the merge", 20, () -> merger.fileResults.getText().contains("Merge Complete") && !merge.isDisabled());

        String results = Fx.call(merger.fileResults::getText);
        // Each file line gives data rows, log lines and text lines: SD1 has two data rows,
        // boot.log two log lines, notes.txt one text line.
        assertTrue(results.contains("\nSD1.CSV\t\t2\t0\t0") && results.contains("\nboot.log\t0\t2\t0")
                && results.contains("\nnotes.txt\t0\t0\t1") && results.contains("\nold-merged.csv\t0\t0\t0"), results);
        assertTrue(results.contains("\nLINES\t\t2\t2\t1\nUNDATED\t\t2\n"), results);
        String saved = Files.readString(merged.resolve("MERGE_RESULTS_" + merger.sessionName + ".TXT"));
        assertTrue(saved.startsWith("Merge session " + merger.sessionName + "\r\n\r\nProcessed the following files:"));
        // The saved file holds a session header and then the same text as the screen, once CRLF is
        // turned into LF.
        assertTrue(saved.replace("\r\n", "\n").endsWith(results), saved);

        // Rows go to one file per MAC, with colons turned into underscores. The header has 41
        // columns and each data row has 40.
        String headers = Files.readString(merged.resolve("aa_bb_cc_dd_ee_01.CSV")).split("\r\n")[0];
        String[] old = Files.readString(merged.resolve("aa_bb_cc_dd_ee_01.CSV")).split("\r\n")[1].split(",");
        assertEquals(41, headers.split(",").length);
        assertEquals(40, old.length);
        // The old row is widened to the new layout. AQI is computed from its pm (ATM 20 → 68 and
        // CF_1 35.4 → 100 on A, 12 → 50 and 55.4 → 150 on B), which moves B's first particle
        // count, 7, to column 34.
        assertEquals("68,100", old[18] + "," + old[19]);
        assertEquals("50,150", old[32] + "," + old[33]);
        assertEquals("7", old[34]);
        // The first MAC's file holds two data rows under its header.
        assertEquals(2, Files.readString(merged.resolve("aa_bb_cc_dd_ee_01.CSV")).split("\r\n").length - 1);
        // A new-firmware row is copied as it is, under the same header.
        assertEquals(headers + "\r\n2026/12/17T09:02:00z," + NEW_ROW, Files.readString(merged.resolve("aa_bb_cc_dd_ee_02.CSV")));
        // Log files are joined into one session log, and text files into one session text file.
        assertEquals("booting\r\nSD card ready\r\n", Files.readString(merged.resolve("merged_log_" + merger.sessionName + ".TXT")));
        assertEquals("a note\r\n", Files.readString(merged.resolve("merged_txt_" + merger.sessionName + ".TXT")));

        // The second button opens the monitor window on the merged folder and stores that folder
        // as the user folder.
        Fx.run(() -> ((Button) buttons.getChildren().get(1)).fire());
        assertEquals(merged.toString(), Options.getUserFolder());
        Stage monitor = Fx.call(() -> (Stage) Window.getWindows().stream()
                .filter(w -> "DraveLia Sensor Monitor".equals(((Stage) w).getTitle())).findFirst().orElseThrow());
        Fx.run(() -> {
            monitor.close();
            stage.close();
        });
        // The user folder is a global option, so it is cleared for later tests.
        Options.setUserFolder(null);
        // ignore.txt exists in the merged folder once the monitor has opened on it.
        assertTrue(new File(merged.toFile(), "ignore.txt").exists());
    }
}
