/*
 * Tests for serial port naming and indexes, the monitor's parsing, rounding and grid helpers, and
 * the view state and graph that map time and values to pixels. Each test builds its own state, and
 * the drawing tests run their canvas work through Fx calls. The port test points Options at a
 * temporary user folder and restores it afterwards.
 */
package com.dravelia.sensormonitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravelia.Fx;
import com.dravelia.sensor.CurrentState;
import com.dravelia.sensordata.ChData;
import com.dravelia.sensordata.ChDualDataPoint;
import com.dravelia.sensormonitor.controls.Label;
import com.dravelia.sensormonitor.graph.Graph;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Port names and indexes, the monitor's helpers, and the view state that maps time and values to pixels. */
class RulesTest {

    @Test
    void portNamesAndIndexes(@TempDir Path folder) throws Exception {
        PortInfo mapped = new PortInfo("cu.usbserial-14620");
        assertEquals(1412, mapped.getPortIndex());
        assertEquals("A12-14620", mapped.getPortDescriptiveName());
        assertEquals("A-3", new PortInfo("COM3").getPortDescriptiveName());
        assertEquals(3, new PortInfo("COM3").getPortIndex());
        assertEquals("W07-1410", new PortInfo("cu.wchusbserial1410").getPortDescriptiveName());
        PortInfo other = new PortInfo("ttyS0");
        assertFalse(other.isConnectable());
        assertEquals("ttyS0", other.getPortDescriptiveName());
        assertNull(other.getPortIndexShort());

        // The ignore file uses CRLF line endings and a leading comment line, so the match must
        // hold even with the carriage return left at the end of the line.
        Files.writeString(folder.resolve("ignore.txt"), "//saved by a Windows editor\r\ncu.usbserial-9\r\n");
        Options.setUserFolder(folder.toString());
        try {
            assertTrue(new PortUtils().mustIgnore("cu.usbserial-9"));
        } finally {
            // Resetting in finally keeps later tests from reading the deleted temporary folder,
            // even when the assertion fails.
            Options.setUserFolder(null);
        }
    }

    @Test
    void timeNumbersAndLayout() throws Exception {
        assertEquals(1_797_498_000_000L, Utils.getTimeFromString("2026/12/17T09:00:00z"));
        // Fractional seconds are rejected, so only whole-second timestamps ending in z parse.
        assertThrows(Exception.class, () -> Utils.getTimeFromString("2026/12/17T09:00:00.123z"));
        for (String yes : new String[] {"-0", "12.5", "1E5"}) {
            assertTrue(Utils.isNumeric(yes), yes);
        }
        // A leading plus, a leading zero, a bare decimal point and a lowercase exponent are all
        // refused; null returns false rather than throwing.
        for (String no : new String[] {"+1", "01", ".5", "1e5", null}) {
            assertFalse(Utils.isNumeric(no), no);
        }
        assertTrue(Double.isNaN(Utils.getDouble("x")));
        assertEquals(12, Utils.getInt("12"));
        assertNull(Utils.getInt("12.5"));
        assertArrayEquals(new int[] {0, 0}, Utils.calculateRowsAndColumnsNeeded(0, 300, 200));
        assertArrayEquals(new int[] {2, 3}, Utils.calculateRowsAndColumnsNeeded(5, 300, 200));
        assertArrayEquals(new int[] {2, 2}, Utils.calculateRowsAndColumnsNeeded(4, 1000, 600));
        assertArrayEquals(new int[] {5, 1}, Utils.calculateRowsAndColumnsNeeded(3, 100, 1000));
        assertEquals(1.23, Utils.roundTo(1.23456, 2));
        assertEquals(1.2, Utils.roundTo(1.26, 5));
        assertEquals("1.235", Utils.roundToStr(1.23456, 3));
        assertEquals('B', Utils.getChannelId("DATA B", "DATA A", "DATA B"));
        // A name that matches neither channel name yields 'U'.
        assertEquals('U', Utils.getChannelId("DATA C", "DATA A", "DATA B"));
        assertEquals("a\nb", Utils.listToString(List.of(" a", "b ")));
    }

    @Test
    void viewStateFollowsTheDataUntilZoomed() {
        CurrentState state = new CurrentState();
        // With no bounds recorded, lookAtZoom falls back to a value range of 0 to 1.
        state.lookAtZoom();
        assertEquals(0, state.min);
        assertEquals(1, state.max);

        state.showSize = 25;
        state.setXBounds(0);
        state.setXBounds(10_000);
        state.setYBounds(5);
        state.setYBounds(15);
        state.lookAtZoom();
        assertEquals(7_500, state.viewX);
        assertEquals(10_000, state.getTimeMax());
        assertEquals(5, state.min);
        assertEquals(15, state.max);
        // The view spans 7,500 to 10,000 ms over 100 px, so 8,750 is halfway and maps to 50. Going
        // back, 60 px is 0.6 × 2,500 + 7,500 = 9,000.
        assertEquals(50, state.timeToPixel(8_750, 100));
        assertEquals(9_000, state.pixelToTime(60, 100));
        // (7.5 − 5) / (15 − 5) × 100 = 25.
        assertEquals(25, state.valueToPixel(7.5, 100));

        state.zoomed = true;
        state.viewX = state.millis() - 3_000;
        state.viewW = 2_000;
        state.lookAtZoom();
        // A zoom window that reaches the present moves along with the clock rather than staying
        // fixed.
        assertTrue(state.millis() - 2_000 - state.viewX < 1_000, "a zoom at the present follows it");

        // With resetView set, one new bound leaves the range unchanged. After bounds 10 and 40,
        // lookAtZoom takes that range and clears both flags.
        state.resetView = true;
        state.setYBounds(40);
        state.lookAtZoom();
        assertEquals(15, state.max);
        state.setYBounds(10);
        state.setYBounds(40);
        state.lookAtZoom();
        assertEquals(List.of(10.0, 40.0), List.of(state.min, state.max));
        assertFalse(state.resetView || state.canResetView);
    }

    @Test
    void aDragRectangleZoomsTheGraph() throws Exception {
        Fx.start();
        CurrentState state = new CurrentState();
        state.min = 0;
        state.max = 100;
        state.maxX = 1_000;
        Graph graph = new Graph();
        // The plot sits at (30, 20) with a size of 100 × 100, so each pixel covers 10 ms across
        // and 1 value unit down.
        graph.draw(new Draw(new Canvas(200, 200).getGraphicsContext2D()), state, 30, 20, 100, 100);

        // A negative width and height describe a drag made up and to the left. Normalised, it
        // covers x 40–90 and y 30–50. Relative to the plot that is x 10–60, giving times 100–600,
        // and y 10–30 from the top, giving values 90 down to 70.
        graph.zoom(90, 50, -50, -20);
        assertTrue(state.zoomed);
        assertEquals(List.of(70.0, 90.0, 100L, 500L), List.of(state.min, state.max, state.viewX, state.viewW));

        state.min = 0;
        state.max = 100;
        state.viewX = 0;
        state.viewW = 0;
        // The rectangle starts outside the plot, so only the overlap counts: x 0–20 gives times
        // 0–200, and y 0–30 gives values 100 down to 70.
        graph.zoom(0, 0, 50, 50);
        assertEquals(List.of(70.0, 100.0, 0L, 200L), List.of(state.min, state.max, state.viewX, state.viewW));
    }

    /**
     * Reads a private field by name. getDeclaredField looks only at the object's exact runtime
     * class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void linesLabelsAndTheMaximumAreDrawnRight() throws Exception {
        Fx.start();
        Canvas canvas = new Canvas(400, 100);
        Draw draw = new Draw(canvas.getGraphicsContext2D());
        Color first = Fx.call(() -> {
            draw.stroke(255, 0, 0);
            // The half-pixel y places each one-pixel line on a single pixel row. The pixel read
            // back belongs to the first line, which must keep red after the stroke colour changes.
            draw.line(0, 5.5, 20, 5.5);
            draw.stroke(0, 0, 255);
            draw.line(0, 15.5, 20, 15.5);
            return canvas.snapshot(null, null).getPixelReader().getColor(10, 5);
        });
        assertTrue(first.getRed() > 0.9 && first.getBlue() < 0.1, "a later line recoloured the first: " + first);

        Label label = new Label("a status text much too wide for its frame");
        label.style.maxWidth = 100;
        Fx.run(() -> label.draw(draw, 0, 50, 30));
        // Measures the text the label actually kept, at the size it was drawn, to check it was
        // shortened to fit the 100 px maximum width.
        Text shown = new Text((String) field(label, "text"));
        shown.setFont(new Font("Helvetica", 30));
        assertTrue(shown.getBoundsInLocal().getWidth() <= 100, shown.getText());

        CurrentState state = new CurrentState();
        state.min = 0;
        state.max = 100;
        state.maxX = 1_000;
        Graph graph = new Graph();
        // Channel B carries no values, so the maximum must come from channel A alone, where the
        // point at x 200 holds 20 against 10 at x 100.
        ChData noB = new ChData(null, 'R', 'B');
        graph.addSeries("A only", List.of(new ChDualDataPoint(100, new ChData(new String[] {"", "", "", "", "10"}, 'R', 'A'), noB),
                new ChDualDataPoint(200, new ChData(new String[] {"", "", "", "", "20"}, 'R', 'A'), noB)), Draw.RED, Draw.BLUE, Draw.RC, 6);
        Fx.run(() -> graph.draw(draw, state, 30, 20, 100, 100));
        ChDualDataPoint max = (ChDualDataPoint) field(((List<?>) field(graph, "series")).get(0), "localMax");
        assertEquals(200, max.x);
    }
}
