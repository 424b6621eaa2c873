package com.esri.gw.logging;

// Stand-in for the gateway program's log levels.
public enum Level {
    SEVERE, WARNING, INFO
}
