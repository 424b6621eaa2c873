package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;

/** A registered OAuth app's information. */
public class AppsInfo extends JSONObject {
}
