/*
 * Reads all remaining bytes of a stream into an array by handing the stream to the discovery
 * StreamUtil.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads streams to their end; the caller closes them. */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return com.esri.arcgis.discovery.util.StreamUtil.readBytesFromStream(in);
    }
}
