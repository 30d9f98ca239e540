/*
 * Declares an empty public class with no fields or methods.
 */
package com.dravelia.sensor;

public class SensorStateEngine {

}
