/*
 * Holds one identity store's type, optional URL and property object, built directly or parsed from
 * JSON text by fromJSONString. toJSON writes the store back with any password masked, so text
 * produced by toJSON and parsed again carries the mask, not the password.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * An identity store: {"type":"BUILTIN|LDAP","url":"ldap://host:port/base","properties":{"user":..,"password":..}}.
 * The password is held in clear here and masked in toJSON().
 */
public class IdentityStoreConfig {

    public static final String PASSWORD = "password";

    private final IdentityStoreType type;
    private final String url;
    private final JSONObject properties;

    public IdentityStoreConfig(IdentityStoreType type, String url, JSONObject properties) {
        this.type = type;
        this.url = url;
        // A null properties object becomes an empty one, so getProperties and toJSON never see
        // null.
        this.properties = properties != null ? properties : new JSONObject();
    }

    /**
     * "type" is required (getString throws when it is absent) and matched ignoring case, so "ldap"
     * gives LDAP, while an unknown name such as "ad" becomes an IllegalArgumentException naming
     * it; a missing "url" stays null and missing "properties" become empty.
     */
    public static IdentityStoreConfig fromJSONString(String json) {
        JSONObject config = new JSONObject(json);
        String name = config.getString("type");
        IdentityStoreType type;
        try {
            type = IdentityStoreType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown identity store type: " + name);
        }
        return new IdentityStoreConfig(type, config.optString("url", null), config.optJSONObject("properties"));
    }

    public IdentityStoreType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the held object itself, so changes made through it change this config.
     */
    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject toJSON() {
        // Copying through text means the mask below changes only the copy, never the held
        // properties.
        JSONObject props = new JSONObject(properties.toString());
        if (props.has(PASSWORD)) {
            props.put(PASSWORD, "********");
        }
        JSONObject json = new JSONObject().put("type", type.name());
        if (url != null) {
            json.put("url", url);
        }
        return json.put("properties", props);
    }
}
