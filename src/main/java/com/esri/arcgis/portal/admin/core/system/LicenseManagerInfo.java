/*
 * Wraps the JSON object kept as the licenseManager entry. fromJSONString parses text, while the
 * package-private constructor takes an object that SystemManager has already parsed.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** Where the site's license manager is, as JSON. */
public class LicenseManagerInfo {

    private final JSONObject info;

    LicenseManagerInfo(JSONObject info) {
        this.info = info;
    }

    public static LicenseManagerInfo fromJSONString(String json) {
        return new LicenseManagerInfo(new JSONObject(json));
    }

    public JSONObject toJSON() {
        return info;
    }
}
