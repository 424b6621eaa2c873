/*
 * PORTAL is the only kind of log a query can name.
 */
package com.esri.arcgis.discovery.logging.query;

public enum LogQueryType {
	PORTAL
}
