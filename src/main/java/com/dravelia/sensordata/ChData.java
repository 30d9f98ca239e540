/*
 * Parses one channel's fields from a split sensor row into named double readings, which getParam
 * looks up. The constructor picks the layout from row length and type. Rows of more than 22 fields
 * use the averaged layout for type 'A' and the realtime layout otherwise. Shorter rows give only a
 * PM 2.5 value and, in "pm:" form, an AQI.
 */
package com.dravelia.sensordata;

import com.dravelia.sensormonitor.Utils;

import java.util.HashMap;
import java.util.Map;

public class ChData {

	private final Map<String, Double> dataValues = new HashMap<>();

	public char channel;

	/**
	 * A name that was never stored, null included, reads as NaN, and so does a stored null.
	 */
	public double getParam(String name) {
		Double val = dataValues.get(name);
		if (name == null || val == null) {
			return Double.NaN;
		}
		return val.doubleValue();
	}

	private void setData(String key, String valueString) {
		Double value = Utils.getDouble(valueString);
		if (dataValues.containsKey(key)) {
			dataValues.replace(key, value);
		} else {
			dataValues.put(key, value);
		}
	}

	/**
	 * Environment readings sit at fixed fields 5 to 12. The PM block starts at 9 + offset, so
	 * offset 4 reads fields 13 to 26 and offset 18 reads fields 27 to 40.
	 */
	private void addAveraged(String x[], int offset) {
		setData("current_temp_f", x[5]);
		setData("current_humidity", x[6]);
		setData("current_dewpoint_f", x[7]);
		setData("pressure", x[8]);
		setData("adc", x[9]);
		setData("mem", x[10]);
		setData("rssi", x[11]);
		setData("uptime", x[12]);

		setData("pm_1_0_CF_1", x[9 + offset]);
		setData("pm_2_5_CF_1", x[10 + offset]);
		setData("pm_10_0_CF_1", x[11 + offset]);
		setData("pm_1_0_ATM", x[12 + offset]);
		setData("pm_2_5_ATM", x[13 + offset]);
		setData("pm_10_0_ATM", x[14 + offset]);
		setData("aqi_CF_1", x[15 + offset]);
		setData("aqi_ATM", x[16 + offset]);
		setData("p_0_3", x[17 + offset]);
		setData("p_0_5", x[18 + offset]);
		setData("p_1_0", x[19 + offset]);
		setData("p_2_5", x[20 + offset]);
		setData("p_5_0", x[21 + offset]);
		setData("p_10_0", x[22 + offset]);
	}

	/**
	 * Reads fields 1 to 22 in order; field 0 is not stored.
	 */
	private void addRealtime(String... x) {
		setData("current_temp_f", x[1]);
		setData("current_humidity", x[2]);
		setData("current_dewpoint_f", x[3]);
		setData("pressure", x[4]);
		setData("adc", x[5]);
		setData("mem", x[6]);
		setData("rssi", x[7]);
		setData("uptime", x[8]);

		setData("pm_1_0_CF_1", x[9]);
		setData("pm_2_5_CF_1", x[10]);
		setData("pm_10_0_CF_1", x[11]);
		setData("pm_1_0_ATM", x[12]);
		setData("pm_2_5_ATM", x[13]);
		setData("pm_10_0_ATM", x[14]);
		setData("aqi_CF_1", x[15]);
		setData("aqi_ATM", x[16]);
		setData("p_0_3", x[17]);
		setData("p_0_5", x[18]);
		setData("p_1_0", x[19]);
		setData("p_2_5", x[20]);
		setData("p_5_0", x[21]);
		setData("p_10_0", x[22]);
	}

	public ChData(String[] x, char type, char channel) {
		this.channel = channel;
		// With no fields only the channel is set, so every getParam call returns NaN.
		if (x == null)
			return;
		if (x.length > 22) {
			if (type == 'A') {
				// A type 'A' row uses offset 4 when field 0 names neither DATA A nor DATA B.
				int offset = 4;
				if (x[0].indexOf("DATA B")>-1) {
					offset = 18;
				} else if (x[0].indexOf("DATA A")>-1) {
					offset = 4;
				}

				addAveraged(x, offset);
			} else {
				addRealtime(x);
			}
		} else {
			// Short rows in "key:value" form keep the part after the first colon of fields 4 and
			// 5.
			if (x.length > 4 && x[4].indexOf("pm:") > -1) {
				setData("pm_2_5_CF_1", x[4].split(":")[1]);
				setData("aqi_CF_1", x[5].split(":")[1]);
			} else if (x.length > 4) {
				setData("pm_2_5_CF_1", x[4]);
			}
		}
	}
}
