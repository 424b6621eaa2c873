package com.esri.arcgis.portal.util;

import java.util.Locale;

/** String helpers. */
public class StringUtil {

    public enum NormalizationType {
        LOWER
    }

    public static final NormalizationType LOWER = NormalizationType.LOWER;

    /** The text in the given form (lower case, independent of the locale); null stays null. */
    public static String normalize(String text, NormalizationType type) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }
}
