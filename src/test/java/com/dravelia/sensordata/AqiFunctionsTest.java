package com.dravelia.sensordata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AqiFunctionsTest {

    @Test
    void aqiFromPmBandEdges() {
        assertEquals(0, AqiFunctions.aqiFromPm(0));
        assertEquals(50, AqiFunctions.aqiFromPm(12.0));
        assertEquals(50, AqiFunctions.aqiFromPm(12.1));
        assertEquals(68, AqiFunctions.aqiFromPm(20));
        assertEquals(100, AqiFunctions.aqiFromPm(35.5));
        assertEquals(101, AqiFunctions.aqiFromPm(35.6));
        assertEquals(151, AqiFunctions.aqiFromPm(55.6));
        assertEquals(201, AqiFunctions.aqiFromPm(150.6));
        assertEquals(301, AqiFunctions.aqiFromPm(250.6));
        assertEquals(401, AqiFunctions.aqiFromPm(350.6));
        assertEquals(500, AqiFunctions.aqiFromPm(500));
        assertEquals(-3, AqiFunctions.aqiFromPm(-3.7));
        assertEquals(-1, AqiFunctions.aqiFromPm(Double.NaN));
    }

    @Test
    void aqiColours() {
        assertArrayEquals(new int[] {0, 228, 0}, AqiFunctions.getAqiColorRgb(50));
        assertArrayEquals(new int[] {255, 255, 0}, AqiFunctions.getAqiColorRgb(51));
        assertArrayEquals(new int[] {126, 0, 35}, AqiFunctions.getAqiColorRgb(301));
        assertArrayEquals(new int[] {255, 255, 255}, AqiFunctions.getAqiColorRgb(-1));
        assertEquals("#000000", AqiFunctions.getAqiTextColor(100));
        assertEquals("#ffffff", AqiFunctions.getAqiTextColor(101));
        assertEquals("#000", AqiFunctions.getAqiTextColor(-1));
        assertEquals("black", AqiFunctions.getAqiTextColor("rgba(255, 126, 0, 1)"));
        assertEquals("white", AqiFunctions.getAqiTextColor("rgba(255,0,0,1)"));
        assertEquals("rgba(255, 223, 0, 1.0)", AqiFunctions.getAqiColorGradedRgba(75, 1.0));
        assertEquals("#fff", AqiFunctions.getAqiColorGradedRgba(-5, 1.0));
        assertEquals("rgba(1,2,3,0.5)", AqiFunctions.rgb2Rgba(1, 2, 3, 0.5f));
    }
}
