/*
 * Holds one app's license type as read by LicensedAppsProperties from the licensedApps map.
 */
package com.esri.arcgis.portal.admin.core.system;

/** An app named by the portal's license. */
public class LicensedAppInfo {

    private final LicenseType licenseType;

    LicensedAppInfo(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }
}
