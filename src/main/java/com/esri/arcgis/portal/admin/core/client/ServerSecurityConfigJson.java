/*
 * Parses a server's security configuration response text into a JSON object, with no further
 * checks or added fields.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's security configuration, parsed from the JSON it sends. */
public class ServerSecurityConfigJson extends JSONObject {

    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
