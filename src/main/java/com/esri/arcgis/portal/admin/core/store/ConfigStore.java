/*
 * Reads and writes named JSON entries, each kept as name.json in the config-store folder under a
 * content directory. Reads answer null for an absent file and wrap parse failures in a
 * PortalException. Writes go through FileUtil and wrap their failures the same way. getSiteConfig
 * and getAllPortalMachines build typed objects from the site and machines entries.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The site's state: one JSON file per entry in the config-store folder of the content directory.
 */
public class ConfigStore {

	private final String dir;

	public ConfigStore(String contentDir) {
		// Built from the content directory, so with a slash separator new ConfigStore("/c") reads
		// entries such as /c/config-store/site.json.
		this.dir = contentDir + File.separator + "config-store";
	}

	public String getDir() {
		return dir;
	}

	private File file(String name) {
		return new File(dir, name + ".json");
	}

	public JSONObject get(String name) {
		return read(file(name));
	}

	/** @return the JSON of the file, or null when there is no such file */
	static JSONObject read(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			return new JSONObject(FileUtil.readFileAsString(file.getPath()));
		} catch (Exception e) {
			throw new PortalException(e);
		}
	}

	public void put(String name, JSONObject value) {
		try {
			FileUtil.writeStringToFile(file(name).getPath(), value.toString(), true);
		} catch (Exception e) {
			throw new PortalException(e);
		}
	}

	public void remove(String name) {
		// The result of delete is ignored, so removing an absent entry does nothing and reports
		// nothing.
		file(name).delete();
	}

	public SiteConfig getSiteConfig() {
		JSONObject site = get("site");
		return site == null ? null : new SiteConfig(site);
	}

	public ArrayList<PortalMachine> getAllPortalMachines() {
		ArrayList<PortalMachine> machines = new ArrayList<PortalMachine>();
		JSONObject entry = get("machines");
		JSONArray list = entry == null ? null : entry.optJSONArray("machines");
		// A missing entry or a missing array gives an empty list, never null.
		for (int i = 0; list != null && i < list.length(); i++) {
			machines.add(PortalMachine.fromJSON(list.getJSONObject(i)));
		}
		return machines;
	}
}
