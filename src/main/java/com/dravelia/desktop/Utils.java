package com.dravelia.desktop;

import java.io.File;

public final class Utils
{
    private Utils() {}

    public enum OS    { WINDOWS, MAC, LINUX, OTHER }
    public static final long MILLIS_PER_MONTH = 2592000000L;

    /**
     * Epoch time for Jan 1, 2015 07:00 AM GMT
     */
    public static final long Y2015 = 1_420_095_600_000L;

    /**
     * determine OS : windows, mac, linux, or other
     */
    public static OS getOs()
    {
        if (System.getProperty("os.name").startsWith("Windows")) return OS.WINDOWS;
        if (System.getProperty("os.name").startsWith("Mac")) return OS.MAC;
        if (System.getProperty("os.name").startsWith("Linux")) return OS.LINUX;
        return OS.OTHER;
    }

    /**
     * get users home directory
     *
     * @return String containing the user's home directory
     */
    public static String getAppDirectory()
    {
        return System.getProperty("user.home");
    }

    /**
     * either the "lib" directory under the current working directory or
     * the base directory if a "lib" directory does not exist
     * @return String
     */
    public static String getWorkingDirectory()
    {
        String base = System.getProperty("user.dir").replace("\\", "/");
        File tmpDir = new File(base + "/lib");
        return tmpDir.exists() ? base + "/lib" : base;
    }

    /**
     * get the pythonExecutable path for whatever OS
     *
     * @return String containing path to the bundled python on windows, plain "python" for other systems
     */
    public static String getPythonExecutable()
    {
        return getOs() == OS.WINDOWS ? getWorkingDirectory() + "/python-3.7.4-embed-win32/python" : "python";
    }

    public static boolean isNumeric(String s)
    {
        return s != null && s.matches("[-+]?\\d*\\.?\\d+");
    }
}
