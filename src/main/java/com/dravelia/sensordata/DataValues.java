/*
 * Defines string keys for sensor readings, each named as in the JSON argument, and pairs each key
 * with a short display name in a table. getDataFields hands out a copy of that table, in declared
 * order, for callers to list or look up labels.
 */
package com.dravelia.sensordata;

/**
 * Contains information of data values
 * Add new values here as necessary
 */
public final class DataValues {
  /**
   * Private constructor keeps the class from being instantiated; it only holds constants.
   */
  private DataValues() {}

  /**
   * A new key needs a matching row in DATA_FIELDS to get a display name.
   */
  public static final String PM_1_0_ATM = "pm_1_0_ATM";
  public static final String PM_2_5_ATM = "pm_2_5_ATM";
  public static final String PM_10_0_ATM = "pm_10_0_ATM";

  public static final String AQI_ATM = "aqi_ATM";

  public static final String PM_1_0_CF_1 = "pm_1_0_CF_1";
  public static final String PM_2_5_CF_1 = "pm_2_5_CF_1";
  public static final String PM_10_0_CF_1 = "pm_10_0_CF_1";

  public static final String AQI_CF_1 = "aqi_CF_1";

  public static final String P_0_3 = "p_0_3";
  public static final String P_0_5 = "p_0_5";
  public static final String P_1_0 = "p_1_0";
  public static final String P_2_5 = "p_2_5";
  public static final String P_5_0 = "p_5_0";
  public static final String P_10_0 = "p_10_0";

  public static final String CURRENT_TEMP_F = "current_temp_f";
  public static final String CURRENT_HUMIDITY = "current_humidity";
  public static final String CURRENT_DEWPOINT_F = "current_dewpoint_f";
  public static final String PRESSURE = "pressure";
  public static final String ADC = "adc";

  public static final String MEM = "mem";
  public static final String RSSI = "rssi";
  public static final String UPTIME = "uptime";

  // name: json argument, name: displayed name
  private static final String[][] DATA_FIELDS = {
      {PM_1_0_ATM, "PM1.0 ATM"},
      {PM_2_5_ATM, "PM2.5 ATM"},
      {PM_10_0_ATM, "PM10 ATM"},
      {AQI_ATM, "AQI ATM"},
      {PM_1_0_CF_1, "PM1.0 CF1"},
      {PM_2_5_CF_1, "PM2.5 CF1"},
      {PM_10_0_CF_1, "PM10 CF1"},
      {AQI_CF_1, "AQI CF1"},
      {P_0_3, "0.3\u00ce\u00bcm"},
      {P_0_5, "0.5\u00ce\u00bcm"},
      {P_1_0, "1.0\u00ce\u00bcm"},
      {P_2_5, "2.5\u00ce\u00bcm"},
      {P_5_0, "5.0\u00ce\u00bcm"},
      {P_10_0, "10\u00ce\u00bcm"},
      {CURRENT_TEMP_F, "T"},
      {CURRENT_HUMIDITY, "H"},
      {CURRENT_DEWPOINT_F, "DP"},
      {PRESSURE, "P"},
      {ADC, "ADC"},
      {MEM, "Mem"},
      {RSSI, "RSSI"},
      {UPTIME, "U"}
  };

  /**
   * Clones only the outer array, so callers may reorder or replace rows freely, but the inner
   * pairs are shared and writing into one changes the stored table.
   */
  public static String[][] getDataFields() { return DATA_FIELDS.clone(); }
}
