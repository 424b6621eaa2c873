package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's rest info, parsed from the JSON it sends. */
public class ServerRestInfoJson {

    private final JSONObject json;

    public ServerRestInfoJson(String json) {
        this.json = new JSONObject(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
