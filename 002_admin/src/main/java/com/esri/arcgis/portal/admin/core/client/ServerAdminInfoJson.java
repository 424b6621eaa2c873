package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's administration info, parsed from the JSON it sends. */
public class ServerAdminInfoJson {

    private final JSONObject json;

    public ServerAdminInfoJson(String json) {
        this.json = new JSONObject(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
