/*
 * Signals a missing resource; AdminBaseResource renders it as error code 404 with a fixed message.
 */
package com.esri.arcgis.portal.admin.rest;

/** A named resource (web adaptor, directory, configuration) does not exist; answered with code 404. */
public class ResourceNotFoundException extends Exception {

	public ResourceNotFoundException() {
		super("Resource not found");
	}
}
