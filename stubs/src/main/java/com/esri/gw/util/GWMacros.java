package com.esri.gw.util;

import com.esri.gw.GWFormat;

import java.util.Arrays;

// Stand-in for the gateway program's request checks.
public final class GWMacros {

    private GWMacros() {
    }

    /** Throws when the request's format is not one of the allowed ones. */
    public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed) {
        if (!Arrays.asList(allowed).contains(format))
            throw new IllegalArgumentException("Invalid format: " + format);
    }
}
