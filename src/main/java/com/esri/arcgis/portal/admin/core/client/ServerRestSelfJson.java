/*
 * Wraps a server's rest self response so that its JSON text parses straight into a JSON object.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's rest self description, parsed from the JSON it sends. */
public class ServerRestSelfJson extends JSONObject {

    public ServerRestSelfJson(String json) {
        super(json);
    }
}
