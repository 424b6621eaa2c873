package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's security configuration, parsed from the JSON it sends. */
public class ServerSecurityConfigJson {

    private final JSONObject json;

    public ServerSecurityConfigJson(String json) {
        this.json = new JSONObject(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
