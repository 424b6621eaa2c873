package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

// Stand-in for the gateway program's organization entitlements bean: it keeps the JSON it is made from.
public class GWItemOrgEntitlements {

    private final JSONObject json;

    private GWItemOrgEntitlements(JSONObject json) {
        this.json = json;
    }

    public static GWItemOrgEntitlements fromJson(JSONObject json) {
        return new GWItemOrgEntitlements(json);
    }
}
