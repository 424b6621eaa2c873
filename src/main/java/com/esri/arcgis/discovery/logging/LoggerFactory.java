/*
 * Each call returns a new Logger over the given log and etc folders.
 */
package com.esri.arcgis.discovery.logging;

public class LoggerFactory {

	/** A logger writing into logDir, or into the folder the log settings in etcDir name. */
	public static Logger getPortalAdminLogger(String logDir, String etcDir, String statsDir) {
		return new Logger(logDir, etcDir);
	}
}
