/*
 * Holds a sensor's identity as parsed from its text lines: MAC, version, hardware, uptime, and a
 * type derived from the hardware. SensorData feeds it through processProperties, parseVersion,
 * parseCsv and setUptime. Sensor checks shouldFlash after every line and clears it when it starts
 * a flash. setVersion raises that flag under auto-upgrade, and setHardware recomputes the type.
 */
package com.dravelia.sensor;

import com.dravelia.sensormonitor.Options;

import java.util.Locale;

/**Sensor properties obtained from parsing the data*/
public class SensorProperties {
    private String mac = "";
    private String type = "";
    private String version = "";
    private String uptime = "";
    private String hardware = "";
    /**
     * setVersion raises this; Sensor clears it and starts the flash.
     */
    boolean shouldFlash = false;
    boolean shouldErase = false;

    public void setHardware(String s) {
        this.hardware = s;
        setType();
    }

    /**
     * Keeps the first hardware it finds, taken from the third word of the previous line: "100
     * Hardware: PMSX003-B" gives "PMSX003-B" and type PA-II.
     */
    public void parseHardware(String last) {
        if (getHardware().length() > 0) {
            return;
        }
        if (last == null) {
            return;
        }
        String[] words = last.split(" ");
        if (words.length > 2) {
            setHardware(words[2]);
        } else {
            setHardware("");
        }
    }

    public void parseVersion(String in) {
        if (in == null) {
            return;
        }
        String[] parts = in.split("\\.");
        // Only exactly two dot-separated parts are accepted: "2.50" is stored, "2.5.1" is not.
        if (parts.length == 2) {
            setVersion(in);
            return;
        }
    }

    void parseUptime(String in) {
        if ("append".equals(in)) {
            setUptime("SD PRESENT");
        } else {
            setUptime(in);
        }
    }

    /**
     * A reset of sensor slot
     * @param name the MAC address
     * @return true if a new MAC address was set
     */
    boolean resetSlot(String name) {
        String lowerCaseName = name.toLowerCase(Locale.US);
        // Accepts six colon-separated parts and compares in lower case: "AA:BB:CC:DD:EE:FF" is
        // stored as "aa:bb:cc:dd:ee:ff", and the same MAC again returns false.
        if (name.split(":").length == 6 && (!getMac().equals(lowerCaseName))) {
            setMac(lowerCaseName);
            return true;
        }
        return false;
    }

    void setType() {
        // "003-B" is tested before "003-A", and the SD suffix is added afterwards:
        // "PMSX003-A+DS3231" gives "PA-I-SD"; empty hardware gives "??".
        type = "??";
        if (hardware.indexOf("003-B") > -1) {
            type = "PA-II";
        } else if (hardware.indexOf("003-A") > -1) {
            type = "PA-I";
        }
        if (hardware.indexOf("OPENLOG") > -1 || hardware.indexOf("DS3231") > -1) {
            type = type + "-SD";
        }
    }

    public String getMac() {
        return mac;
    }

    public String getVersion() {
        return version;
    }

    public String getHardware() {
        return hardware;
    }

    public String getUptime() {
        return uptime;
    }

    public String getType() {
        return type;
    }

    public void setVersion(String s) {
        if (s == null) {
            return;
        }
        this.version = s;
        if (Options.isAutoUpgrade()) {
            // These are substring matches, so "2.50" and "4.02" both trigger a flash.
            if (version.indexOf("2.") > -1 || version.indexOf("3.") > -1
                    || version.indexOf("4.0") > -1) {
                shouldFlash = true;
            }
        }
    }

    public void setMac(String s) {
        this.mac = s;
    }

    public void setUptime(String s) {
        this.uptime = s;
    }

    public void softReset() {
        // The MAC is kept, so reconnecting the same sensor does not clear its data. An empty
        // version never sets the flash flag.
        setVersion("");
        setHardware("");
        setUptime("");
    }

    public void parseCsv(String... xa) {
        // SensorData prefixes "DATA A,", so these indices are the raw line's 2nd to 4th fields.
        setMac(xa[2]);
        setVersion(xa[3]);
        setHardware(xa[4]);
    }

    /**
     * Returns true only when a new MAC was stored; SensorData then clears its points.
     */
    public boolean processProperties(String[] a, String last) {
        boolean mustClearData = false;
        if (a.length == 3) {
            mustClearData = processLengthThree(a, last);
        } else if (a.length == 4 && a[2].indexOf(":MAC:") > -1) {
            mustClearData = resetSlot(a[3]);
        }
        return mustClearData;
    }

    private boolean processLengthThree(String[] a, String last) {
        boolean mustClearData = false;
        if (a[1].equals("Ver:")) {
            setVersion(a[2]);
        } else if (a[2].indexOf("update.dravelia") > -1) {
            parseHardware(last);
        } else {
            // A third word containing a colon is treated as a possible MAC.
            if (a[2].indexOf(':') > -1) {
                mustClearData = resetSlot(a[2]);
            }
        }
        return mustClearData;
    }

}
