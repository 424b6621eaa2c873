/*
 * Holds the list that SystemManager.getEntitlements builds and returns that same list, untyped.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

/** The entitlements kept for one app (a list of JSON objects). */
public class EntitlementsInfo {

    private final List entitlements;

    public EntitlementsInfo(List entitlements) {
        this.entitlements = entitlements;
    }

    public List getEntitlements() {
        return entitlements;
    }
}
