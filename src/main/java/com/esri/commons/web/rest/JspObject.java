/*
 * Collects what one request answers before it is rendered. Breadcrumbs and resources keep
 * insertion order, so breadcrumbs appear in the order they were added.
 */
package com.esri.commons.web.rest;

import java.util.LinkedHashMap;
import java.util.Map;

/** What one request answers: the object to render, its breadcrumbs (url to label) and linked resources. */
public class JspObject {

	private Object object;
	private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();
	private final Map<String, String> resources = new LinkedHashMap<String, String>();

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Map<String, String> getBreadcrumbs() {
		// Returned live; callers add entries to it directly.
		return breadcrumbs;
	}

	public Map<String, String> getResources() {
		return resources;
	}
}
