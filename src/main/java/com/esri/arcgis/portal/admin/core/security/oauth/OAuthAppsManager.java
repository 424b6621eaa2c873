/*
 * Answers OAuth app lookups for the site; every query returns null, whatever the ids are.
 */
package com.esri.arcgis.portal.admin.core.security.oauth;

/** The site's OAuth apps. This admin API registers none, so no app is found. */
public class OAuthAppsManager {

    public AppsInfo queryAppsInfo(String appId, String orgId) {
        return null;
    }
}
