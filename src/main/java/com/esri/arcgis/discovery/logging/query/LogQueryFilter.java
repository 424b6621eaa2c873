/*
 * Parses the filter once; an absent key becomes the empty string, which every text contains, so
 * {"source":"Admin"} matches any message whose source contains "Admin". Matching is
 * case-sensitive.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;

/** A JSON filter such as {"message":"text","source":"text"}: records whose fields contain those texts. */
public class LogQueryFilter {
	private final String message;
	private final String source;

	public LogQueryFilter(String filter, LogQueryType type) {
		JSONObject json = new JSONObject(filter);
		message = json.optString("message", "");
		source = json.optString("source", "");
	}

	public boolean matches(String message, String source) {
		return message.contains(this.message) && source.contains(this.source);
	}
}
