/*
 * Finds the config store by reading config-store-connection.json in this machine's config folder
 * and building a ConfigStore from its connectionString. Each call reads the file again, so a newly
 * written connection takes effect on the next call.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/**
 * Finds the site's config store through this machine's connection file (the content store JSON).
 */
public class ConfigStoreFactory {

	public static File getConnectionFile() {
		return new File(PathFinder.getConfigDir(), "config-store-connection.json");
	}

	/** @return the content store JSON this machine is connected to, or null when the site is not configured */
	public static JSONObject getConfigStoreConnection() {
		// Uses ConfigStore.read, so an unparsable connection file throws a PortalException instead
		// of answering null.
		return ConfigStore.read(getConnectionFile());
	}

	/** @return the config store, or null when the site is not configured */
	public static ConfigStore getConfigStore() {
		JSONObject connection = getConfigStoreConnection();
		return connection == null ? null : new ConfigStore(connection.optString("connectionString"));
	}
}
