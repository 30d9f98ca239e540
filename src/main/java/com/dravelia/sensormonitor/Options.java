/*
 * Stores the log folder and three boolean settings in the Java user preferences node for this
 * package, saving booleans as the strings "true" and "false". Each boolean getter reads the node
 * and refreshes a static cache, each setter writes both, and a missing key reads as true.
 */
package com.dravelia.sensormonitor;

import java.util.prefs.Preferences;

public final class Options {

	static final String SELECT_FOLDER_MESSAGE = "Click here to set or change the log file location";
	/**
	 * Caches refreshed by the getters and setters; isFileWrite reads only this cache, so it
	 * reflects the last isNoLogToFile or setNoLogToFile call and is false before either runs.
	 */
	private static boolean noFileWrite = true;
	private static boolean bResetOnConnect = true;
	private static boolean autoUpgrade = true;

	private Options() {
		// Nothing to do in a utility class
	}
	public static String getUserFolder() {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		// With no saved folder the prompt text itself is returned, and callers compare against it
		// to detect the unset case.
		return pref.get("folder", SELECT_FOLDER_MESSAGE);
	}

	public static void setUserFolder(String folder) {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		// Null removes the key, so getUserFolder falls back to the prompt text.
		if (folder == null) {
			pref.remove("folder");
		} else {
			pref.put("folder", folder);
		}
	}

	public static void setNoLogToFile(boolean b) {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		pref.put("logToFile", b ? "true":"false");
		noFileWrite = b;
	}

	public static boolean isNoLogToFile() {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		noFileWrite = "true".equals(pref.get("logToFile", "true"));
		return noFileWrite;
	}
	public static boolean isFileWrite() {
		return ! noFileWrite;
	}

	public static void setResetOnConnect(boolean selected) {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		pref.put("resetOnConnect", selected ? "true":"false");
		bResetOnConnect = selected;
	}

	public static boolean isResetOnConnect() {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		bResetOnConnect = "true".equals(pref.get("resetOnConnect", "true"));
		return bResetOnConnect;
	}

	public static void setAutoUpgrade(boolean selected) {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		pref.put("autoUpgrade", selected ? "true":"false");
		autoUpgrade = selected;
	}

	public static boolean isAutoUpgrade() {
		Preferences pref = Preferences.userNodeForPackage(Options.class);
		autoUpgrade = "true".equals(pref.get("autoUpgrade", "true"));
		return autoUpgrade;
	}
}
