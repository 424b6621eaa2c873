package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's status of a service, parsed from the JSON it sends. */
public class ServiceStatus {

    private final JSONObject json;

    public ServiceStatus(String json) {
        this.json = new JSONObject(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
