/*
 * Parses the given string once, in the constructor, so bad JSON fails there; toJSON returns the
 * parsed object, which SystemManager stores.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** The index server's settings, as JSON. */
public class IndexerInfo {

    private final JSONObject info;

    public IndexerInfo(String json) {
        this.info = new JSONObject(json);
    }

    public JSONObject toJSON() {
        return info;
    }
}
