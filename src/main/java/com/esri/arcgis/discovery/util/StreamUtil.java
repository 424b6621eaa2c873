/*
 * Both methods read until the end of the stream into memory; readStringFromStream decodes UTF-8
 * and replaces malformed bytes instead of throwing.
 */
package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads streams to their end; the caller closes them. */
public class StreamUtil {

    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readStringFromStream(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
