package com.esri.gw;

// Stand-in for the gateway program's portal deployment types.
public enum GWPortalType {
    ONPREMISES
}
