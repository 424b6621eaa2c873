/*
 * Parses the text at construction, throwing on invalid JSON; all reads go through inherited
 * JSONObject methods.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's rest info, parsed from the JSON it sends. */
public class ServerRestInfoJson extends JSONObject {

    public ServerRestInfoJson(String json) {
        super(json);
    }
}
