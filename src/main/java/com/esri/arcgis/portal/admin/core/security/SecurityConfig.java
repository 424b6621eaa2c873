/*
 * Holds a site's security properties together with its user and group identity store settings, and
 * turns them into the JSON that SiteSecurityManager stores. The constructor replaces a null store
 * with a built-in one, so neither getter returns null. Properties start empty and change only
 * through setProperties.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;

/** The site's security properties and its user and group identity stores (a null store is the built-in one). */
public class SecurityConfig {

    /**
     * These keys are shared with SiteSecurityManager, which reads and writes the same JSON layout.
     */
    static final String PROPERTIES = "properties";
    static final String USER_STORE = "userStoreConfig";
    static final String GROUP_STORE = "groupStoreConfig";

    private final IdentityStoreConfig userStoreConfig;
    private final IdentityStoreConfig groupStoreConfig;
    private final JSONObject properties = new JSONObject();

    public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        this.userStoreConfig = userStoreConfig != null ? userStoreConfig : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
        this.groupStoreConfig = groupStoreConfig != null ? groupStoreConfig : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
    }

    public IdentityStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }

    public IdentityStoreConfig getGroupStoreConfig() {
        return groupStoreConfig;
    }

    public JSONObject getProperties() {
        return properties;
    }

    /** Replaces the given properties and keeps the others. */
    public void setProperties(JSONObject props) {
        if (props != null) {
            // Merges key by key: given {a:1} over {a:0,b:2}, the result is {a:1,b:2}. A null
            // argument changes nothing.
            for (String key : props.keySet()) {
                properties.put(key, props.get(key));
            }
        }
    }

    /** Passwords of the stores are masked. */
    public JSONObject toJSON() {
        // The JSON has three parts: properties, user store and group store. SiteSecurityManager
        // puts the encrypted passwords into the two store parts afterwards.
        return new JSONObject().put(PROPERTIES, properties)
                .put(USER_STORE, userStoreConfig.toJSON())
                .put(GROUP_STORE, groupStoreConfig.toJSON());
    }
}
