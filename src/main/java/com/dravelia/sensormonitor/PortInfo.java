/*
 * Derives display data from a serial port name. The constructor collects every digit in the name;
 * when the name contains "usb" or "com", in any case, it maps the last three digits through
 * portLookup to a two-digit short index and parses the result into portIndex. Names without those
 * markers cannot be connected. getPortDescriptiveName combines the port type letter, the short
 * index and the digits.
 */
package com.dravelia.sensormonitor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PortInfo {
	private final Map<String, String> portLookup;
	private final String portName;
	private final String portNumber;
	private String portType = "A";
	private String portIndexShort;
	private boolean canConnect = true;
	private int portIndex;

	PortInfo(final String portName) {
		portLookup = new HashMap<>();
		this.portName = portName;
		// The check is case-sensitive, so only lower-case "wch" marks type "W"; every other name
		// keeps "A".
		if (portName.contains("wch")) {
			portType = "W";
		}

		// maps the last three digits of a port name to a short index
		portLookup.put("610", "11");
		portLookup.put("620", "12");
		portLookup.put("640", "13");
		portLookup.put("220", "14");
		portLookup.put("230", "15");
		portLookup.put("240", "16");
		portLookup.put("110", "17");
		portLookup.put("120", "18");
		portLookup.put("130", "19");
		portLookup.put("140", "20");
		portLookup.put("440", "10");
		portLookup.put("430", "09");
		portLookup.put("420", "08");
		portLookup.put("410", "07");
		portLookup.put("340", "06");
		portLookup.put("330", "05");
		portLookup.put("320", "04");
		portLookup.put("730", "03");
		portLookup.put("720", "02");
		portLookup.put("710", "01");

		if (portName.toLowerCase(Locale.US).contains("usb") || portName.toLowerCase(Locale.US).contains("com")) {
			portNumber = getPortNumberPart();
			// Example: "cu.usbserial-1410" gives digits "1410"; the prefix "1" and the last three
			// "410", mapped to "07", form "107", so portIndex is 107.
			if (portNumber.length() > 3) {
				final String indexFirstPart = portNumber.substring(0, portNumber.length() - 3);
				portIndexShort = convertPortIndex(portNumber.substring(portNumber.length() - 3));
				final String full = indexFirstPart + portIndexShort;
				portIndex = Integer.parseInt(full);
			} else if (Utils.isNumeric(portNumber)) {
				portIndex = Integer.parseInt(portNumber);
				portIndexShort = portNumber;
			}
		} else {
			portNumber = null;
			// portNumber, portIndex and portIndexShort stay unset for these names, so the
			// descriptive name falls back to the raw port name.
			canConnect = false;
		}
	}

	private String convertPortIndex(final String value) {
		final String shortIndex = portLookup.get(value);
		if (shortIndex == null) {
			// Digit groups missing from the table pass through unchanged.
			return value;
		}
		return shortIndex;
	}

	public int getPortIndex() {
		return portIndex;
	}

	public String getPortIndexShort() {
		return portIndexShort;
	}

	private String getPortNumberPart() {
		final StringBuilder ret = new StringBuilder();
		for (final char c : portName.toCharArray()) {
			if ((c >= '0') && (c <= '9')) {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	public String getPortDescriptiveName() {
		if (portIndexShort == null) {
			return portName;
		}
		// The short index is left out when it equals the whole index: "COM3" gives "A-3", while
		// "cu.usbserial-1410" gives "A07-1410".
		return portType + (portIndexShort.equals(String.valueOf(portIndex)) ? "" : portIndexShort) + "-" + portNumber;
	}

	/**
	 * @return the portName
	 */
	public String getPortName() {
		return portName;
	}

	public boolean isConnectable() {
		return canConnect;
	}

}
