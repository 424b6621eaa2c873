/*
 * Parses the item text once and reads fields through opt accessors, so absent fields give empty
 * strings instead of exceptions. The enum constants are spelled as in the JSON, so valueOf accepts
 * exactly matching text and throws for anything else.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A data item registered with a server, parsed from the JSON it sends. */
public class ServerDataItemJson {

    public enum ItemType {
        folder, cloudStore, rasterStore, egdb, nosql
    }

    public enum DataItemStoreTypes {
        spatioTemporal
    }

    /** The item's "info" part. */
    public static class Info {
        private final JSONObject json;

        Info(JSONObject json) {
            this.json = json;
        }

        public String getDsFeature() {
            return json.optString("dsFeature");
        }
    }

    private final JSONObject json;

    public ServerDataItemJson(String json) {
        this.json = new JSONObject(json);
    }

    public String getType() {
        return json.optString("type");
    }

    public String getProvider() {
        return json.optString("provider");
    }

    /**
     * A missing info object gives an Info over an empty object, whose getDsFeature returns an
     * empty string.
     */
    public Info getInfo() {
        JSONObject info = json.optJSONObject("info");
        return new Info(info == null ? new JSONObject() : info);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
