package com.esri.gw.data;

// Stand-in for the gateway program's registered app record.
public class GWRegisteredApp {

    private String itemId;

    public String getItemId() {
        return itemId;
    }
}
