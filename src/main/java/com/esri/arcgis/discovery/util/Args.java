/*
 * Throws IllegalArgumentException on null; the message does not say which argument was null.
 */
package com.esri.arcgis.discovery.util;

/** Argument checks. */
public class Args {

    public static void checkForNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("A required argument is null");
        }
    }
}
