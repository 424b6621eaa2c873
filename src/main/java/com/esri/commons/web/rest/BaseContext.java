/*
 * Links a request supplier to a JspObject. The supplier is read only when the format is asked for,
 * so the context can be built before the request is injected.
 */
package com.esri.commons.web.rest;

import com.esri.arcgis.portal.admin.rest.util.RequestUtil;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

/** The per-request context of a resource: its JspObject and the format asked for with f. */
public class BaseContext {

	private final JspObject jspObject = new JspObject();
	private final Supplier<HttpServletRequest> request;

	public BaseContext(Supplier<HttpServletRequest> request) {
		this.request = request;
	}

	public JspObject getJspObject() {
		return jspObject;
	}

	public Format getFormat() {
		String f = RequestUtil.getParameterIgnoreCase("f", request.get());
		// f is matched ignoring case: json and pjson give JSON, while a missing or other value
		// gives HTML.
		return "json".equalsIgnoreCase(f) || "pjson".equalsIgnoreCase(f) ? Format.JSON : Format.HTML;
	}
}
