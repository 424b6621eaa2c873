/*
 * Collects the initial administrator, content store settings and admin URL that
 * SiteManager.createNewSite builds a site from.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.User;

import lombok.Getter;
import lombok.Setter;

/**
 * What a new site is created from.
 */
@Getter
@Setter
public class CreateNewSiteRequest {

	private User initialAdminUser;
	private String contentStoreJson;
	private String adminURL;

	public void setContentStoreJson(String contentStoreJson) {
		this.contentStoreJson = contentStoreJson;
	}

	/**
	 * Accepts the store as a JSON object but keeps only its text; null stays null.
	 */
	public void setContentStoreJson(JSONObject contentStoreJson) {
		this.contentStoreJson = contentStoreJson == null ? null : contentStoreJson.toString();
	}
}
