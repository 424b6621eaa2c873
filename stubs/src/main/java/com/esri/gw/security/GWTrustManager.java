package com.esri.gw.security;

// Stand-in for the gateway program's trust manager; it keeps no trust store here, so init() has nothing to reload.
public class GWTrustManager {

    public void init() {
    }
}
