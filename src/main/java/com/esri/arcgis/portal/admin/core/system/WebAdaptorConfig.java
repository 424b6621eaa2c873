/*
 * Wraps one parsed JSON configuration object. fromJSONString parses text into it, getSharedKey
 * reads its sharedKey field, and toJSON hands the same object back.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** The configuration shared by the site's web adaptors, with the key they share with the portal. */
public class WebAdaptorConfig {

    private final JSONObject config;

    WebAdaptorConfig(JSONObject config) {
        this.config = config;
    }

    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(new JSONObject(json));
    }

    public String getSharedKey() {
        return config.optString("sharedKey");
    }

    public JSONObject toJSON() {
        // Returns the held object itself, not a copy, so a caller's edits change this
        // configuration too.
        return config;
    }
}
