/*
 * Parses the given text at construction, throwing on invalid JSON, and inherits every JSONObject
 * accessor.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's administration info, parsed from the JSON it sends. */
public class ServerAdminInfoJson extends JSONObject {

    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
