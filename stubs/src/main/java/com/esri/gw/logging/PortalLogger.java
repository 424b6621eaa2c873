package com.esri.gw.logging;

import java.util.logging.Logger;

// Stand-in for the gateway program's logger: writes through java.util.logging (logger "com.esri.gw").
public final class PortalLogger {

    private static final Logger LOGGER = Logger.getLogger("com.esri.gw");

    private PortalLogger() {
    }

    public static void log(Level level, String message) {
        LOGGER.log(java.util.logging.Level.parse(level.name()), message);
    }

    public static void debug(String message) {
        LOGGER.fine(message);
    }

    public static void debug(Throwable t) {
        LOGGER.log(java.util.logging.Level.FINE, String.valueOf(t), t);
    }
}
