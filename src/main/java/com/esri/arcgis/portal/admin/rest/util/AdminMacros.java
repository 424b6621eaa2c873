/*
 * Builds the small JSON bodies the admin API sends: a POST-only notice, a success status, and
 * error objects with a messages array. It also parses optional integer parameters. The private
 * constructor keeps the class from being instantiated.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.commons.web.rest.HttpException;

/** The common JSON answers of the admin API. */
public final class AdminMacros {

	private AdminMacros() {
	}

	/** The answer to a GET of an operation that runs only on POST. */
	public static JSONObject postOnlyRequest() {
		return new JSONObject().put("message", "This operation runs only on an HTTP POST request.");
	}

	public static JSONObject createOperationSuccessObject() {
		return new JSONObject().put("status", "success");
	}

	/** {"status":"error","messages":[...]} */
	public static JSONObject createJSONErrorObject(String[] messages) {
		JSONArray array = new JSONArray();
		for (String message : messages) {
			array.put(message);
		}
		return new JSONObject().put("status", "error").put("messages", array);
	}

	/** {"status":"error","messages":[message, details...],"code":code} */
	public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
		// A null details array counts as none. For example, message m, code 404 and details [a, b]
		// give messages [m, a, b] and code 404.
		int count = details == null ? 0 : details.length;
		String[] messages = new String[count + 1];
		messages[0] = message;
		for (int i = 0; i < count; i++) {
			messages[i + 1] = details[i];
		}
		return createJSONErrorObject(messages).put("code", code);
	}

	/** The integer in value, dflt when value is empty; HttpException naming the parameter when it is no integer. */
	public static int getValidInteger(String value, String name, int dflt) throws HttpException {
		// For example, with dflt 10: an empty value gives 10, " 25 " gives 25, and "2.5" throws an
		// HttpException with code 400.
		if (value == null || value.trim().isEmpty()) {
			return dflt;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new HttpException("Invalid value for parameter " + name + ": " + value + " is not an integer.");
		}
	}
}
