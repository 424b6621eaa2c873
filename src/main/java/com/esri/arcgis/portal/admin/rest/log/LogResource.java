/*
 * Parses an optional time bound: a blank value gives null, an integer gives a Long, and anything
 * else throws an HttpException with code 400.
 */
package com.esri.arcgis.portal.admin.rest.log;

import com.esri.commons.web.rest.HttpException;

public class LogResource {

	/** An empty value is no bound; a number is a time in milliseconds; anything else is refused. */
	public static Long getValidatedTime(String value, String name) throws HttpException {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			// Surrounding spaces are trimmed first, so " 1500 " gives 1500.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new HttpException("Invalid value '" + value + "' for parameter " + name
					+ ": a time in milliseconds since the epoch is expected.");
		}
	}
}
