/*
 * Keeps the site's system settings as named entries of the config store, finding the store through
 * ConfigStoreFactory again on every read and write. Single settings are stored as whole JSON
 * objects. Directories and web adaptors are lists wrapped under their own name; each edit reads
 * the list, changes it and writes it back whole. Each public method without the Local suffix only
 * calls its Local twin. Entitlements are one entry holding an array for each app id, and licensed
 * apps come from the license file, not from the store.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The site's system settings, kept in the site's config store. Reads answer nothing while no site is
 * configured; writes then fail. The "...Local" variants and the site-wide ones meet the same store.
 */
public class SystemManager {

    /**
     * These are entry names in the config store, so each becomes a file such as
     * systemProperties.json.
     */
    private static final String SYSTEM_PROPERTIES = "systemProperties";
    private static final String DIRECTORIES = "directories";
    private static final String WEB_ADAPTORS = "webAdaptors";
    private static final String WEB_ADAPTOR_CONFIG = "webAdaptorConfig";
    private static final String INDEXER = "indexer";
    private static final String LICENSE_MANAGER = "licenseManager";
    private static final String DB_ADMIN_ACCOUNT = "dbAdminAccount";
    private static final String ENTITLEMENTS = "entitlements";

    public SystemManager() {
    }

    public SystemProperties getSystemProperties() {
        JSONObject json = read(SYSTEM_PROPERTIES);
        // Goes through the string form because SystemProperties has only a string constructor.
        return json == null ? null : new SystemProperties(json.toString());
    }

    public void updateSystemPropertiesLocal(SystemProperties properties) {
        // SystemProperties is itself a JSONObject, so it is written as given.
        write(SYSTEM_PROPERTIES, properties);
    }

    public ServerDirectory[] getAllServerDirectories() {
        JSONArray list = readList(DIRECTORIES);
        // When there is no entry or no site, readList gives an empty array here, never null.
        ServerDirectory[] dirs = new ServerDirectory[list.length()];
        for (int i = 0; i < dirs.length; i++) {
            dirs[i] = ServerDirectory.fromJSON(list.getJSONObject(i));
        }
        return dirs;
    }

    public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
        List<ServerDirectory> dirs = new ArrayList<>();
        // Filters the full list and keeps the registration order.
        for (ServerDirectory dir : getAllServerDirectories()) {
            if (dir.getDirectoryType() == type) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new ServerDirectory[0]);
    }

    public ServerDirectory getServerDirectory(String name) {
        JSONObject dir = find(readList(DIRECTORIES), "name", name);
        return dir == null ? null : ServerDirectory.fromJSON(dir);
    }

    public void registerServerDirectory(ServerDirectory dir) {
        JSONArray list = readList(DIRECTORIES);
        // Names must be unique; the match uses equals, so it is exact and case sensitive.
        if (find(list, "name", dir.getName()) != null) {
            throw new PortalException("A directory named '" + dir.getName() + "' is already registered.");
        }
        // put appends to the list read from the store and returns that list, so the whole list is
        // written back with the new entry last.
        writeList(DIRECTORIES, list.put(dir.toJSON()));
    }

    /**
     * Behaves exactly like editDirectoryLocal, including the ResourceNotFoundException when no
     * directory has that name.
     */
    public void editDirectory(ServerDirectory dir) throws ResourceNotFoundException {
        editDirectoryLocal(dir);
    }

    /** Changes the path and the description of the registered directory of that name. */
    public void editDirectoryLocal(ServerDirectory dir) throws ResourceNotFoundException {
        JSONArray list = readList(DIRECTORIES);
        JSONObject stored = find(list, "name", dir.getName());
        if (stored == null) {
            throw new ResourceNotFoundException();
        }
        // Only the path and description are copied; the stored entry keeps its name and type.
        stored.put("physicalPath", dir.getDirectoryPath()).put("description", dir.getDescription());
        writeList(DIRECTORIES, list);
    }

    public WebAdaptor[] getAllWebAdaptors() {
        JSONArray list = readList(WEB_ADAPTORS);
        WebAdaptor[] adaptors = new WebAdaptor[list.length()];
        for (int i = 0; i < adaptors.length; i++) {
            adaptors[i] = WebAdaptor.fromJSON(list.getJSONObject(i));
        }
        return adaptors;
    }

    public WebAdaptor getWebAdaptor(String id) {
        JSONObject adaptor = find(readList(WEB_ADAPTORS), "id", id);
        return adaptor == null ? null : WebAdaptor.fromJSON(adaptor);
    }

    public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        registerWebAdaptorLocal(webAdaptor, clearCache);
    }

    /** Gives the web adaptor a new id and keeps it after those already registered. */
    public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        JSONArray list = readList(WEB_ADAPTORS);
        // Any id the caller set is overwritten by a new random UUID with its dashes removed,
        // leaving 32 hex characters.
        webAdaptor.setId(UUID.randomUUID().toString().replace("-", ""));
        writeList(WEB_ADAPTORS, list.put(webAdaptor.toJSON()));
    }

    public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) throws ResourceNotFoundException {
        editWebAdaptorLocal(webAdaptor, clearCache);
    }

    /** Replaces the stored values with those given; values not given (null) stay. */
    public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) throws ResourceNotFoundException {
        JSONArray list = readList(WEB_ADAPTORS);
        JSONObject stored = find(list, "id", webAdaptor.getId());
        if (stored == null) {
            throw new ResourceNotFoundException();
        }
        // The ports are ints and are always copied, so an edit built with unset ports stores 0 for
        // both.
        JSONObject edited = webAdaptor.toJSON();
        for (String key : edited.keySet()) {
            stored.put(key, edited.get(key));
        }
        writeList(WEB_ADAPTORS, list);
    }

    public void unregisterWebAdaptor(String id) throws ResourceNotFoundException {
        unregisterWebAdaptorLocal(id);
    }

    public void unregisterWebAdaptorLocal(String id) throws ResourceNotFoundException {
        JSONArray list = readList(WEB_ADAPTORS);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (!list.getJSONObject(i).optString("id").equals(id)) {
                kept.put(list.getJSONObject(i));
            }
        }
        // If nothing was removed, the id was not registered; if several entries share the id, all
        // of them are dropped.
        if (kept.length() == list.length()) {
            throw new ResourceNotFoundException();
        }
        writeList(WEB_ADAPTORS, kept);
    }

    /** The site's web adaptor config; a site without one gets one with a new shared key. */
    public WebAdaptorConfig getWebAdaptorConfig() {
        JSONObject config = read(WEB_ADAPTOR_CONFIG);
        // A key is generated only when a site exists, so without a site this returns null and
        // writes nothing.
        if (config == null && ConfigStoreFactory.getConfigStore() != null) {
            // Draws 32 random bytes from SecureRandom and stores them Base64-encoded, which gives
            // 44 characters.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            config = new JSONObject().put("sharedKey", Base64.getEncoder().encodeToString(key));
            write(WEB_ADAPTOR_CONFIG, config);
        }
        return config == null ? null : new WebAdaptorConfig(config);
    }

    /**
     * Replaces the whole config, including its shared key, with whatever toJSON returns.
     */
    public void updateWebAdaptorConfig(WebAdaptorConfig config) {
        write(WEB_ADAPTOR_CONFIG, config.toJSON());
    }

    public void updateIndexerInfoLocal(IndexerInfo info) {
        write(INDEXER, info.toJSON());
    }

    public LicenseManagerInfo getLicenseManagerInfo() {
        JSONObject json = read(LICENSE_MANAGER);
        return json == null ? null : new LicenseManagerInfo(json);
    }

    public void updateLicenseManagerLocal(LicenseManagerInfo info) {
        write(LICENSE_MANAGER, info.toJSON());
    }

    public void updateDBAdminAccountLocal(String username, String password) {
        // The password goes through KeyUtil.encryptKey before it is stored; the username is kept
        // as given.
        write(DB_ADMIN_ACCOUNT, new JSONObject().put("username", username).put("password", KeyUtil.encryptKey(password, false)));
    }

    public Map<String, LicensedAppInfo> getLicensedAppInfoMap() {
        return LicensedAppsProperties.getLicensedAppInfos();
    }

    /** The entitlements kept for the app (an empty list when none). */
    public EntitlementsInfo getEntitlements(String appId) {
        JSONObject all = read(ENTITLEMENTS);
        // An unknown app id, or no entry at all, gives an empty list instead of null.
        JSONArray stored = all == null ? null : all.optJSONArray(appId);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; stored != null && i < stored.length(); i++) {
            list.add(stored.getJSONObject(i));
        }
        return new EntitlementsInfo(list);
    }

    public void putEntitlements(String appId, List entitlements) {
        // Reads the whole entry first so other apps' entitlements are kept; only this app's array
        // is replaced.
        JSONObject all = read(ENTITLEMENTS);
        JSONArray list = new JSONArray();
        for (Object entitlement : entitlements) {
            list.put(entitlement);
        }
        write(ENTITLEMENTS, (all == null ? new JSONObject() : all).put(appId, list));
    }

    private static JSONObject read(String name) {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        // Answers null when no site is configured, which every getter turns into a null or empty
        // answer.
        return store == null ? null : store.get(name);
    }

    private static void write(String name, JSONObject value) {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        if (store == null) {
            // Writes fail with an exception, instead of being dropped, when no site is configured.
            throw new PortalException(AdminLogCode.SITE_NOT_INITIALIZED);
        }
        store.put(name, value);
    }

    /* A list entry is kept as {"<name>": [...]}, in the order of registration. */
    private static JSONArray readList(String name) {
        JSONObject entry = read(name);
        // The entry nests the array under the same key, so directories.json holds
        // {"directories":[...]}.
        JSONArray list = entry == null ? null : entry.optJSONArray(name);
        // A missing entry or key gives a new empty array that callers may append to.
        return list == null ? new JSONArray() : list;
    }

    private static void writeList(String name, JSONArray list) {
        // Overwrites the entry with a newly built wrapper, so any other keys in the stored object
        // are lost.
        write(name, new JSONObject().put(name, list));
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        // Returns the first matching entry itself, not a copy, so callers can edit it and then
        // write the list back.
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }
}
