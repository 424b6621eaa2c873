/*
 * Parses a server's site mode response text into a JSON object, adding no fields or checks.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's site mode, parsed from the JSON it sends. */
public class ServerSiteModeJson extends JSONObject {

    public ServerSiteModeJson(String json) {
        super(json);
    }
}
