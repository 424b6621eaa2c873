/*
 * Gives admin resources one shared way to answer. The object in a JspObject is turned into JSON
 * and sent either as JSON text, indented when f is pjson, or as a minimal HTML page with
 * breadcrumb links and the JSON in a pre block. Exceptions become the AdminMacros error JSON with
 * a code: an HttpException keeps its own code and details, ResourceNotFoundException gets 404, and
 * anything else gets 500. ErrorMapper sends exceptions that escape resource methods through the
 * same rendering.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.BaseContext;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Base of the admin resources: renders a request's JspObject as JSON (f=json, pjson indented) or as one plain HTML page.
 */
public abstract class AdminBaseResource {

	/**
	 * Injected per request by the JAX-RS runtime. The field initializer below runs before
	 * injection, which is why baseContext reads this field through a lambda only when it is used.
	 */
	@Context
	protected HttpServletRequest httpServletRequest;

	// Resources are made per request, so this context is per request too.
	protected BaseContext baseContext = new BaseContext(() -> httpServletRequest);

	public abstract void buildResourceBreadcrumbs();

	/** Renders the JspObject; the view argument names a page of the product and selects nothing here. */
	protected Response.ResponseBuilder buildResponse(EntityTag tag, URI view, JspObject jspObject) {
		Response.ResponseBuilder builder = render(jspObject, httpServletRequest);
		// A null tag leaves the response untagged.
		return tag == null ? builder : builder.tag(tag);
	}

	protected Response.ResponseBuilder buildErrorResponse(JspObject jspObject) {
		return render(jspObject, httpServletRequest);
	}

	protected String sanitize(String value) {
		return RequestUtil.xssSanitize(value);
	}

	protected void assertAlphaNumericStrings(String value, String name) throws SiteCreationException {
		// \p{Alnum} matches ASCII letters and digits only, so empty values, spaces, underscores
		// and accented letters are refused; for example site1 passes and my_site fails.
		if (value == null || !value.matches("\\p{Alnum}+")) {
			throw new SiteCreationException("The " + name + " must be letters and digits only.");
		}
	}

	private static Response.ResponseBuilder render(JspObject jspObject, HttpServletRequest request) {
		Object json = toJSON(jspObject.getObject());
		// A fresh BaseContext is built because this method is static and is given only the
		// request; f decides JSON or HTML.
		if (new BaseContext(() -> request).getFormat() == Format.JSON) {
			boolean pretty = "pjson".equalsIgnoreCase(RequestUtil.getParameterIgnoreCase("f", request));
			// Only a JSONObject is indented. Arrays and other values are written unchanged, even
			// for pjson.
			String text = pretty && json instanceof JSONObject ? ((JSONObject) json).toString(2) : String.valueOf(json);
			return Response.ok(text, "application/json;charset=UTF-8");
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Administration API</title></head><body>\n<h2>Administration API</h2>\n<p>");
		for (Map.Entry<String, String> crumb : jspObject.getBreadcrumbs().entrySet()) {
			// A breadcrumb with no label shows its URL as the label. Both URL and label are
			// escaped before they go into the HTML.
			String label = crumb.getValue() == null || crumb.getValue().isEmpty() ? crumb.getKey() : crumb.getValue();
			html.append("<a href=\"").append(escape(crumb.getKey())).append("\">").append(escape(label)).append("</a> &gt; ");
		}
		html.append("</p>\n<pre>").append(escape(json instanceof JSONObject ? ((JSONObject) json).toString(2) : String.valueOf(json)));
		return Response.ok(html.append("</pre>\n</body></html>\n").toString(), "text/html;charset=UTF-8");
	}

	/** Answers an exception that a resource method lets out (an unchecked one) as the error JSON, like a caught one. */
	public static class ErrorMapper implements ExceptionMapper<Exception> {

		@Context
		private HttpServletRequest request;

		@Override
		public Response toResponse(Exception e) {
			// These exceptions already carry their own response, such as a 404 for an unmatched
			// path, and it is returned unchanged.
			if (e instanceof WebApplicationException) {
				return ((WebApplicationException) e).getResponse();
			}
			JspObject jspObject = new JspObject();
			jspObject.setObject(e);
			return render(jspObject, request).build();
		}
	}

	private static Object toJSON(Object object) {
		if (object == null || object instanceof JSONObject) {
			// A null object renders as an empty JSON object.
			return object == null ? new JSONObject() : object;
		}
		if (object instanceof Exception) {
			Exception e = (Exception) object;
			// For example, an HttpException built from a message alone has code 400 and no
			// details, which gives status error, messages holding only that message, and code 400.
			int code = e instanceof HttpException ? ((HttpException) e).getErrorCode() : e instanceof ResourceNotFoundException ? 404 : 500;
			String[] details = e instanceof HttpException ? ((HttpException) e).getDetails().toArray(new String[0]) : null;
			// An exception without a message falls back to toString, which names its class.
			return AdminMacros.createJSONErrorObject(e.getMessage() == null ? e.toString() : e.getMessage(), code, details);
		}
		try {
			// Any other object is rendered through a public no-argument toJSON method found by
			// reflection, as PortalMachine and WebAdaptorInfos have. Without such a method, or
			// when it throws, toString is used instead.
			return object.getClass().getMethod("toJSON").invoke(object);
		} catch (ReflectiveOperationException e) {
			return String.valueOf(object);
		}
	}

	private static String escape(String text) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
