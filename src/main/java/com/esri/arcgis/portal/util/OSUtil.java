/*
 * Tells whether the JVM runs on Windows, from the os.name property, ignoring case.
 */
package com.esri.arcgis.portal.util;

import java.util.Locale;

/** Operating system helpers. */
public class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
