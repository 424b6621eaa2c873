/*
 * Carries an error code and detail lines, which AdminBaseResource renders into error JSON; the
 * single-message constructor uses code 400.
 */
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An error with an HTTP-like code (400 unless given) and detail lines. */
public class HttpException extends Exception {

	private final int errorCode;
	private final List<String> details = new ArrayList<String>();

	public HttpException(String message) {
		this(400, message, null, null);
	}

	public HttpException(int code, String message, Throwable cause, String[] details) {
		super(message, cause);
		this.errorCode = code;
		if (details != null) {
			// The details are copied into the list, so later changes to the array do not show
			// here. getDetails returns that live list.
			this.details.addAll(Arrays.asList(details));
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public List<String> getDetails() {
		return details;
	}
}
