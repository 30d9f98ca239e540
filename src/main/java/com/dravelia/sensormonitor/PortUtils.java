/*
 * Lists serial ports found by jSerialComm and keeps a list of port names to ignore, stored one per
 * line in ignore.txt in the user folder. The constructor loads that file, writing a default with
 * two comment lines when it cannot be read. getPortNames filters names by operating system and
 * driver, and toggleIgnore adds or removes a name, rewrites the file and reloads the list.
 */
package com.dravelia.sensormonitor;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;

public class PortUtils {
	private static final String DEFAULT_IGNORE = "//Add port names to ignore in the DraveLia Sensor Monitor tool, one per line\r\n" +
			"//You may find all discovered port names in the 'portlist.txt' file\r\n";
	private String[] ignore = null;
	
	PortUtils() {
		loadFile();
	}

	private void loadFile() {
		final String s = PaFileUtils.readFile("ignore.txt");
		if (s == null) {
			// Create a default
			PaFileUtils.saveToFile("ignore.txt", DEFAULT_IGNORE);
			// The default comment lines become entries too; they match no real port name, so they
			// have no effect.
			ignore = DEFAULT_IGNORE.split("\r?\n");
		} else {
			ignore = s.split("\r?\n");
		}
	}

	public List<String> getPortNames() {
		final boolean isNative = isNativeComm();
		final SerialPort[] ports = SerialPort.getCommPorts();
		final ArrayList<String> result = new ArrayList<>();
		for (final SerialPort port : ports) {
			final String portName = port.getSystemPortName();
			// Names containing "tty." are always skipped. On Windows, every other name is kept.
			// Elsewhere, if any cu.wchusbserial port exists, only those names are kept; otherwise
			// only cu.usbserial names are kept.
			if ((portName != null) && !portName.contains("tty.")) {
				if (com.dravelia.desktop.Utils.getOs() == com.dravelia.desktop.Utils.OS.WINDOWS || (portName.indexOf("cu.wchusbserial") > -1 && !isNative) || (portName.indexOf("cu.usbserial") > -1 && isNative))  {
					result.add(portName);
				}
			}
		}
		return result;
	}
	

	public static String debug1 = "";
	public static String debug2 = "";
	public static String debug3 = "";

	/**
	 * Enumerates the ports a second time and returns false as soon as one name contains
	 * "cu.wchusbserial".
	 */
	private static boolean isNativeComm() {
		// if there were wch ports, this would be !native
		final SerialPort[] ports = SerialPort.getCommPorts();
		for (final SerialPort port : ports) {
			if ((port.getSystemPortName() != null) && (port.getSystemPortName().indexOf("cu.wchusbserial") > -1)) {
				return false;
			}
		}
		return true;
	}

	boolean mustIgnore(final String portName) {
		// The list is null only before loadFile has run; matching is exact and case-sensitive.
		if (ignore == null) {
			return false;
		}
		for (final String name : ignore) {
			if (portName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	void toggleIgnore(final String portName) {
		// A present name is removed, including any duplicates, and a missing name is appended;
		// both write '\n' line ends, which the "\r?\n" split accepts. If no folder is chosen, the
		// save is skipped and loadFile falls back to the default list.
		if (mustIgnore(portName)) {
			final StringBuilder s = new StringBuilder();
			for (final String name : ignore) {
				if (!portName.equals(name)) {
					s.append(name).append('\n');
				}
			}
			PaFileUtils.saveToFile("ignore.txt", s.toString());
			loadFile();
		} else {
			final StringBuilder s = new StringBuilder();
			for (final String name : ignore) {
				s.append(name).append('\n');
			}
			s.append(portName).append('\n');
			PaFileUtils.saveToFile("ignore.txt", s.toString());
			loadFile();
		}
	}
}
