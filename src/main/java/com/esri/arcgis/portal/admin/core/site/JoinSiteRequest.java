/*
 * Holds the admin URL, credentials and content store settings that SiteManager.joinSite checks
 * against the site.
 */
package com.esri.arcgis.portal.admin.core.site;

import lombok.Getter;
import lombok.Setter;

/**
 * What this machine joins an existing site with.
 */
@Getter
@Setter
public class JoinSiteRequest {

	private String machineAdminUrl;
	private String userName;
	private String password;
	private String contentStoreJson;
}
