/*
 * The two answer formats that BaseContext chooses between.
 */
package com.esri.commons.web.rest;

/** The answer formats of the admin API: JSON (f=json or pjson) or the HTML page (any other f). */
public enum Format {
	HTML, JSON
}
