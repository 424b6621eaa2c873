package com.esri.gw.account;

// Stand-in for the gateway program's info service; it holds nothing here, so init() has nothing to reload.
public class GWInfo {

    public void init() {
    }
}
