/*
 * Severity is the ordinal, SEVERE 0 through DEBUG 4, and Logger and LogQueryRequest compare these
 * numbers.
 */
package com.esri.arcgis.discovery.logging;

/** Log levels, from the most to the least severe. */
public enum Level {
	SEVERE, WARNING, INFO, VERBOSE, DEBUG;

	/**
	 * Matches ignoring case, so "info" gives INFO; null or an unknown name throws.
	 */
	public static Level parse(String name) {
		for (Level level : values()) {
			if (level.name().equalsIgnoreCase(name)) {
				return level;
			}
		}
		throw new IllegalArgumentException("Invalid log level '" + name + "'.");
	}
}
