/*
 * Builds a new map on each call from the licensedApps object of the verified license, mapping each
 * app id to its LicenseType. Without a verified license, or without that object, the map is empty.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The apps the portal's license names ({"licensedApps":{appId: licenseType}}); none without a verified license. */
public class LicensedAppsProperties {

    public static Map<String, LicensedAppInfo> getLicensedAppInfos() {
        Map<String, LicensedAppInfo> apps = new HashMap<>();
        JSONObject license = LicenseUtil.readLicense();
        JSONObject licensed = license == null ? null : license.optJSONObject("licensedApps");
        if (licensed != null) {
            for (String appId : licensed.keySet()) {
                // A type name outside the enum throws from valueOf.
                apps.put(appId, new LicensedAppInfo(LicenseType.valueOf(licensed.getString(appId))));
            }
        }
        return apps;
    }
}
