package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's site mode, parsed from the JSON it sends. */
public class ServerSiteModeJson {

    private final JSONObject json;

    public ServerSiteModeJson(String json) {
        this.json = new JSONObject(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
