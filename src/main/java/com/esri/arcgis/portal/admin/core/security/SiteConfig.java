/*
 * Reads the site key and the decrypted site password out of the stored site JSON. The JSON is kept
 * as given and is printed unchanged by toString.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

/**
 * The site's key and password, as the config store keeps them: {"siteKey":..,"sitePassword":<encrypted>}.
 */
public class SiteConfig {

	private final JSONObject json;

	public SiteConfig(JSONObject json) {
		this.json = json;
	}

	public String getSiteKey() {
		return json.optString("siteKey");
	}

	/** @return the password in clear */
	public String getSitePassword() {
		return KeyUtil.decryptKey(json.optString("sitePassword"));
	}

	@Override
	public String toString() {
		// The printed form shows the password still encrypted.
		return json.toString();
	}
}
