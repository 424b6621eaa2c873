package com.esri.gw.data;

// Stand-in for the gateway program's user levels.
public enum GWUserLevel {
    LEVEL1, LEVEL2;

    /** The level of that name (any case), or null. */
    public static GWUserLevel fromString(String name) {
        for (GWUserLevel level : values())
            if (level.name().equalsIgnoreCase(name))
                return level;
        return null;
    }
}
