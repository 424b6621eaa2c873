package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's rest self description, parsed from the JSON it sends. */
public class ServerRestSelfJson {

    private final JSONObject json;

    public ServerRestSelfJson(String json) {
        this.json = new JSONObject(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
