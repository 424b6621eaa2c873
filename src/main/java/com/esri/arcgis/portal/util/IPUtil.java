/*
 * Finds this machine's fully qualified host name, or localhost when the local host cannot be
 * resolved.
 */
package com.esri.arcgis.portal.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Network helpers. */
public class IPUtil {

    /** The fully qualified name of this machine, or "localhost" when it cannot be resolved. */
    public static String getFQLocalHost() {
        try {
            // getCanonicalHostName returns the IP text when the reverse lookup fails.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
