/*
 * Holds one machine's name, portal home, admin URL and paused flag. Lombok supplies the getters,
 * an all-fields constructor and a setter for the flag alone; fromJSON and toJSON map the same four
 * keys.
 */
package com.esri.arcgis.portal.admin.rest.machines;

import com.esri.arcgis.discovery.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A machine of the site: its host name and, since one host may run several portals, its portal home.
 */
@Getter
@AllArgsConstructor
public class PortalMachine {

	private String machineName;
	private String portalHome;
	private String adminURL;
	@Setter
	private boolean haPluginPaused;

	public static PortalMachine fromJSON(JSONObject json) {
		// When haPluginPaused is absent, it reads as false.
		return new PortalMachine(json.optString("machineName"), json.optString("portalHome"), json.optString("adminURL"),
				json.optBoolean("haPluginPaused", false));
	}

	public JSONObject toJSON() {
		return new JSONObject().put("machineName", machineName).put("portalHome", portalHome).put("adminURL", adminURL)
				.put("haPluginPaused", haPluginPaused);
	}
}
