/*
 * Holds a query's bounds and tests records against them in accepts; bounds given in reverse are
 * swapped, so 500..100 becomes 100..500, and both ends are inclusive.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/** Records between two times (null = open), at or above a level, matching a filter (null = all). */
public class LogQueryRequest {
	private final Long startTime;
	private final Long endTime;
	private final Level level;
	private final LogQueryFilter filter;
	private final int pageSize;

	/** siteWide is not used: a local query reads this machine's logs only. */
	public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize,
			boolean siteWide) {
		boolean swap = startTime != null && endTime != null && startTime > endTime;
		this.startTime = swap ? endTime : startTime;
		this.endTime = swap ? startTime : endTime;
		this.level = level;
		this.filter = filter;
		// pageSize must not be null, since unboxing it throws NullPointerException.
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean accepts(long time, Level type, String message, String source) {
		// Levels compare by ordinal: with INFO, the types SEVERE, WARNING and INFO pass while
		// VERBOSE and DEBUG fail; level must not be null.
		return (startTime == null || time >= startTime) && (endTime == null || time <= endTime)
				&& type.ordinal() <= level.ordinal() && (filter == null || filter.matches(message, source));
	}
}
