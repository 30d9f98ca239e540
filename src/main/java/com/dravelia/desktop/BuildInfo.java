package com.dravelia.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The program's version, as set in the pom and copied into version.properties by the build.
 */
public final class BuildInfo
{
    private BuildInfo() {}

    public static String version()
    {
        Properties properties = new Properties();
        try (InputStream is = BuildInfo.class.getResourceAsStream("/version.properties"))
        {
            properties.load(is);
        }
        catch (IOException e)
        {
            return "unknown";
        }
        return properties.getProperty("version");
    }
}
