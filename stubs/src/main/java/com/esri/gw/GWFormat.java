package com.esri.gw;

// Stand-in for the gateway program's response formats.
public enum GWFormat {
    json, html
}
