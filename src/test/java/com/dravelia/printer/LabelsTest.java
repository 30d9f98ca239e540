/*
 * Checks the ZPL that Labels builds for each sensor's label type. Also checks LabelPrinter's queue
 * look-ups and printing, against the queues set up by the stubs/printers script, whose jobs land
 * as files in Stubs.LABELS. The last test removes a queue and always recreates it.
 */
package com.dravelia.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Stubs;
import com.dravelia.sensor.SensorProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** ZPL building, label properties and the printer look-ups on the label printer stand-ins. */
class LabelsTest {

    /**
     * The hardware string picks the label type. The fixed MAC lets tests find it in the label's
     * code fields.
     */
    private static SensorProperties sensor(String hardware) {
        SensorProperties p = new SensorProperties();
        p.setHardware(hardware);
        p.setMac("aa:bb:cc:dd:ee:01");
        return p;
    }

    /**
     * Two PMSX003 parts give type 0, and one PMSX003, alone or with a DS3231, gives type 1. Only
     * type 0 includes the ^B0N field with the MAC registration link. Setting type 2 by hand
     * changes the print width and the image and box positions.
     */
    @Test
    void deviceAndPackageLabelsByType() {
        LabelProperties poly4x2 = LabelPrinter.getLabelProperties(sensor("PMSX003-A+PMSX003-B"));
        assertEquals(0, poly4x2.type);
        assertEquals("PA-II AIR QUALITY SENSOR", poly4x2.name);
        String zpl = Labels.get2x4label(poly4x2);
        assertTrue(zpl.startsWith("^XA^MD0^PR4^PW1200^MMC^FO625,310^A0N,58.0,43.5^FDwww.acme-sensors.example^FS"), zpl);
        assertTrue(zpl.contains("^FO50,275^B0N,10^FDwww.acme-sensors.example/install?qr=aa:bb:cc:dd:ee:01^FS"
                + "^FO50,235^ASN,40.0,35.0^FDSensor Registration^FS"));
        assertTrue(zpl.endsWith("^FO520,420^A0N,0.0,0.0^BY2^BCN,100,N,^FDaa:bb:cc:dd:ee:01^FS^XZ"));

        LabelProperties poly2x1 = LabelPrinter.getLabelProperties(sensor("PMSX003-A+DS3231"));
        assertEquals(1, poly2x1.type);
        assertEquals(1, LabelPrinter.getLabelProperties(sensor("PMSX003-A")).type);
        zpl = Labels.get2x4label(poly2x1);
        assertTrue(zpl.contains("^PW600^MMT") && zpl.contains("^FO33,75^GFA,1710,1710,18,") && !zpl.contains("^B0N"));

        poly2x1.type = 2;
        zpl = Labels.get2x4label(poly2x1);
        assertTrue(zpl.contains("^PW900^MMT") && zpl.contains("^FO155,75^GFA") && zpl.contains("^FO145,55^GB550,310,5,B,2^FS"));
        assertFalse(zpl.contains("^B0N"));
    }

    /**
     * The first entry is prompt text, not a queue. getPrinter needs the exact name, while
     * getPrinterLike accepts part of it but is case-sensitive, so 3X2-PAPER finds nothing.
     * Printing to a null printer returns false.
     */
    @Test
    void printerLookupsFindTheQueues() {
        List<String> printers = LabelPrinter.getListOfPrinters();
        assertEquals("Select a label printer", printers.get(0));
        assertTrue(printers.containsAll(List.of("4x2-poly-label", "2x1.25-poly-label", "3x2-paper-label")), printers.toString());
        assertEquals("3x2-paper-label", LabelPrinter.getPrinter("3x2-paper-label").getName());
        assertNull(LabelPrinter.getPrinter("3x2-paper"));
        assertEquals("3x2-paper-label", LabelPrinter.getPrinterLike("3x2-paper").getName());
        assertNull(LabelPrinter.getPrinterLike("3X2-PAPER"));
        assertFalse(LabelPrinter.print("^XA^XZ", null, (m, t) -> { }));
    }

    /**
     * The first label is queued on the 4x2 queue. Deleting the 3x2 queue with lpadmin makes the
     * second print report it as missing, and rerunning stubs/printers in finally brings the queue
     * back for other tests. The messages must match exactly, in this order. The device label job
     * must end with the MAC field.
     */
    @Test
    void labelsGoToTheirQueueOrReportThatItIsMissing() throws Exception {
        List<String> messages = new ArrayList<>();
        Set<String> before = Set.of(Stubs.LABELS.list());
        LabelPrinter.print1(sensor("PMSX003-B"), (m, t) -> messages.add(t + " " + m));
        new ProcessBuilder("lpadmin", "-x", "3x2-paper-label").start().waitFor();
        try {
            LabelPrinter.print2(sensor("PMSX003-B"), (m, t) -> messages.add(t + " " + m));
        } finally {
            new ProcessBuilder("stubs/printers", Stubs.LABELS.getPath()).start().waitFor();
        }
        assertEquals(List.of("INFO Queued label on printer 4x2-poly-label",
                "ERROR No printer queue like 3x2-paper-label found..."), messages);
        String zpl = Stubs.labelJob(before, "4x2-poly-label");
        assertNotNull(zpl, "no device label job on the 4x2 queue");
        assertTrue(zpl.endsWith("^FDaa:bb:cc:dd:ee:01^FS^XZ"), zpl);
    }
}
