/*
 * Holds token settings parsed from JSON text and hands back that same object for storing.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class TokenConfig {

    private final JSONObject config;

    public TokenConfig(String json) {
        this.config = new JSONObject(json);
    }

    public JSONObject toJSON() {
        return config;
    }
}
