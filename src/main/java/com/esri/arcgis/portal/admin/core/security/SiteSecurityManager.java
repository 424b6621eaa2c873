/*
 * Reads and writes the site's security config and token config in the config store. Identity store
 * passwords are encrypted on the way in and decrypted on the way out. getSecurityConfig rebuilds a
 * SecurityConfig from the stored JSON through readStore, and updateSecurityConfigLocal goes the
 * other way through toJSON and putPassword. Writes pass through store(), so they need a
 * configured, initialized site, while reads fall back to the default config when nothing is
 * stored. The non-local update methods only call their local versions.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.commons.web.rest.HttpException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Keeps the security config in the config store entry "securityConfig" (the JSON of SecurityConfig with the store
 * passwords encrypted) and the token config in "tokenConfig".
 */
public class SiteSecurityManager {

    private static final String SECURITY_CONFIG = "securityConfig";

    private final OAuthAppsManager oauthAppsManager = new OAuthAppsManager();

    /** The stored config, or the default one (built-in stores, no properties) when none is stored. */
    public SecurityConfig getSecurityConfig() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // A missing config store (no site yet) and a missing entry both give the default built-in
        // config.
        JSONObject json = store != null ? store.get(SECURITY_CONFIG) : null;
        if (json == null) {
            return new SecurityConfig(null, null);
        }
        // A missing user or group entry reads as null, which SecurityConfig turns into a built-in
        // store.
        SecurityConfig config = new SecurityConfig(readStore(json.optJSONObject(SecurityConfig.USER_STORE)),
                readStore(json.optJSONObject(SecurityConfig.GROUP_STORE)));
        config.setProperties(json.optJSONObject(SecurityConfig.PROPERTIES));
        return config;
    }

    public void updateSecurityConfig(SecurityConfig config) {
        updateSecurityConfigLocal(config);
    }

    public void updateSecurityConfigLocal(SecurityConfig config) {
        JSONObject json = config.toJSON();
        // toJSON masks the passwords, so the clear ones are taken from the store configs and
        // written back encrypted.
        putPassword(json.getJSONObject(SecurityConfig.USER_STORE), config.getUserStoreConfig());
        putPassword(json.getJSONObject(SecurityConfig.GROUP_STORE), config.getGroupStoreConfig());
        // Replaces the whole entry, so the properties and both stores are written together.
        store().put(SECURITY_CONFIG, json);
    }

    /** Refuses a store JSON that does not parse or names an unknown type; an empty one is the built-in store. */
    public void validateIdentityConfig(String storeConfig) throws HttpException {
        // A null input is accepted like an empty one, with no parsing.
        if (storeConfig == null || storeConfig.isEmpty()) {
            return;
        }
        try {
            // Only the parse matters here: the parsed config is dropped, and any runtime failure
            // becomes the HttpException message.
            IdentityStoreConfig.fromJSONString(storeConfig);
        } catch (RuntimeException e) {
            throw new HttpException("Invalid identity store configuration: " + e.getMessage());
        }
    }

    public void updateIdentityStore(IdentityStoreConfig userConfig, IdentityStoreConfig groupConfig) {
        updateIdentityStoreLocal(userConfig, groupConfig);
    }

    public void updateIdentityStoreLocal(IdentityStoreConfig userConfig, IdentityStoreConfig groupConfig) {
        SecurityConfig config = new SecurityConfig(userConfig, groupConfig);
        // Keeps the stored properties while replacing both stores; a null store argument becomes a
        // built-in store.
        config.setProperties(getSecurityConfig().getProperties());
        updateSecurityConfigLocal(config);
    }

    /** Checks that each given store can be reached; the built-in store always can. */
    public void testIdentityStore(IdentityStoreConfig groupConfig, IdentityStoreConfig userConfig) throws HttpException {
        // The group config comes first in the parameters, yet the user store is tested first. The
        // first failure stops the test.
        testStore(userConfig);
        testStore(groupConfig);
    }

    public void updateTokenConfigurationLocal(TokenConfig tokenConfig) {
        // Needs a configured site and replaces the whole tokenConfig entry.
        store().put("tokenConfig", tokenConfig.toJSON());
    }

    public OAuthAppsManager getOAuthAppsManager() {
        return oauthAppsManager;
    }

    private static ConfigStore store() {
        // Every write goes through here, so no write happens before the site check passes.
        SiteManager.getInstance().assertSiteConfigured();
        return ConfigStoreFactory.getConfigStore();
    }

    private static void putPassword(JSONObject storeJson, IdentityStoreConfig config) {
        // Only a store that carries a password gets one written into its properties.
        String password = config.getProperties().optString(IdentityStoreConfig.PASSWORD, null);
        if (password != null) {
            storeJson.getJSONObject("properties").put(IdentityStoreConfig.PASSWORD, KeyUtil.encryptKey(password, false));
        }
    }

    private static IdentityStoreConfig readStore(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Parses the JSON text, then swaps the stored encrypted password for the clear one so that
        // the config can be used to bind.
        IdentityStoreConfig config = IdentityStoreConfig.fromJSONString(json.toString());
        String password = config.getProperties().optString(IdentityStoreConfig.PASSWORD, null);
        if (password != null) {
            config.getProperties().put(IdentityStoreConfig.PASSWORD, KeyUtil.decryptKey(password));
        }
        return config;
    }

    /** Binds to an LDAP store with the JDK's LDAP client, giving up after a few seconds. */
    private static void testStore(IdentityStoreConfig config) throws HttpException {
        // Null and built-in stores pass without any connection attempt.
        if (config == null || config.getType() == IdentityStoreType.BUILTIN) {
            return;
        }
        String url = config.getUrl();
        if (url == null || url.isEmpty()) {
            throw new HttpException("The identity store has no url.");
        }
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        // Uses the JDK's JNDI LDAP provider, with both the connect timeout and the read timeout
        // set to 5000 ms.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        JSONObject props = config.getProperties();
        // Without a user property, no credentials are set. With one, a missing password binds with
        // an empty string.
        if (props.has("user")) {
            env.put(Context.SECURITY_PRINCIPAL, props.getString("user"));
            env.put(Context.SECURITY_CREDENTIALS, props.optString(IdentityStoreConfig.PASSWORD, ""));
        }
        try {
            // Opening the context is the whole test: it is closed at once and nothing is read.
            new InitialDirContext(env).close();
        } catch (NamingException e) {
            // The root cause, when there is one, is added in parentheses so that the lower-level
            // error message reaches the caller.
            Throwable cause = e.getRootCause();
            throw new HttpException("Could not connect to the identity store at " + url + ": " + e.getMessage()
                    + (cause != null ? " (" + cause.getMessage() + ")" : ""));
        }
    }
}
