/*
 * Checks AqiFunctions.aqiFromPm at the edges of its pm bands, and for input outside the usual
 * range.
 */
package com.dravelia.sensordata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AqiFunctionsTest {

    @Test
    void aqiFromPmBandEdges() {
        // 12.0 and 12.1 both give 50, and 35.5 gives 100 while 35.6 gives 101. Each band starts
        // just above the top of the one before.
        assertEquals(0, AqiFunctions.aqiFromPm(0));
        assertEquals(50, AqiFunctions.aqiFromPm(12.0));
        assertEquals(50, AqiFunctions.aqiFromPm(12.1));
        // Inside a band the value is interpolated: pm 20 gives 68.
        assertEquals(68, AqiFunctions.aqiFromPm(20));
        assertEquals(100, AqiFunctions.aqiFromPm(35.5));
        assertEquals(101, AqiFunctions.aqiFromPm(35.6));
        assertEquals(151, AqiFunctions.aqiFromPm(55.6));
        assertEquals(201, AqiFunctions.aqiFromPm(150.6));
        assertEquals(301, AqiFunctions.aqiFromPm(250.6));
        assertEquals(401, AqiFunctions.aqiFromPm(350.6));
        assertEquals(500, AqiFunctions.aqiFromPm(500));
        // Input is not clamped: -3.7 gives -3, while NaN gives -1.
        assertEquals(-3, AqiFunctions.aqiFromPm(-3.7));
        assertEquals(-1, AqiFunctions.aqiFromPm(Double.NaN));
    }
}
