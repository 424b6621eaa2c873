/*
 * The kinds that a license's licensedApps map may name, read through valueOf.
 */
package com.esri.arcgis.portal.admin.core.system;

/** How a licensed app's entitlements are signed. */
public enum LicenseType {
    AUTHORIZATION, ENTITLEMENT
}
