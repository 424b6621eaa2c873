/*
 * Stores and prunes this machine's log settings and queries the log records those settings point
 * at. Every method reads the settings fresh from the etc folder through getLogConfig, so a call
 * always sees the last stored settings and no state is kept between calls. Records are one JSON
 * object per line in the log files; a LogQueryRequest filters them, and they come back newest
 * first.
 */
package com.esri.arcgis.portal.admin.core.log;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** This machine's log settings (in the etc folder) and log files. */
public class LogManager {

	/**
	 * Read on every call, so a change stored by updateLogConfigurationLocal shows up at once in
	 * the cleanup and query methods.
	 */
	private static LogConfig getLogConfig() throws IOException {
		return LogConfig.read(PathLocator.getEtcDir(false), PathLocator.getDefaultLogHomeDir());
	}

	/** Stores the settings (a blank folder is the default one) and removes the files older than the maximum age. */
	public void updateLogConfigurationLocal(LogConfig config) {
		// A null or blank folder becomes the default log home before any folder is created or any
		// setting is stored.
		if (config.getLogDir() == null || config.getLogDir().trim().isEmpty()) {
			config.setLogDir(PathLocator.getDefaultLogHomeDir());
		}
		try {
			Files.createDirectories(Paths.get(config.getLogDir()));
			config.store(PathLocator.getEtcDir(false));
			// The maximum age is in days, and 86400000 is the number of milliseconds in a day.
			// With an age of 7, the cutoff is now minus 604800000 ms, and any listed file last
			// modified before that is deleted.
			long oldest = System.currentTimeMillis() - config.getMaxLogFileAge() * 86400000L;
			for (File file : config.getLogFiles()) {
				if (file.lastModified() < oldest) {
					Files.deleteIfExists(file.toPath());
				}
			}
		} catch (Exception e) {
			// Any failure here becomes one PortalException naming the folder, whether it comes
			// from creating the folder, storing the settings or deleting a file. The settings may
			// already be stored when a deletion fails.
			throw new PortalException("Cannot use the log folder " + config.getLogDir() + ": " + e);
		}
	}

	public void cleanAllLogsLocal() {
		try {
			for (File file : getLogConfig().getLogFiles()) {
				Files.deleteIfExists(file.toPath());
			}
		} catch (IOException e) {
			throw new PortalException(e);
		}
	}

	/** {"logMessages":[{time,type,code,message,source[,user]}...]}, newest first, at most the page size. */
	public JSONObject queryLocal(LogQueryRequest request) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		try {
			for (File file : getLogConfig().getLogFiles()) {
				// Every record of every file is held in memory before paging; blank lines are
				// skipped.
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (line.isEmpty()) {
						continue;
					}
					JSONObject record = new JSONObject(line);
					if (request.accepts(record.getLong("time"), Level.parse(record.getString("type")),
							record.optString("message"), record.optString("source"))) {
						found.add(record);
					}
				}
			}
		} catch (IOException e) {
			throw new PortalException(e);
		}
		// written order reversed, then a stable sort: records of the same millisecond stay newest first
		Collections.reverse(found);
		found.sort(Comparator.comparingLong((JSONObject record) -> record.getLong("time")).reversed());
		JSONArray messages = new JSONArray();
		// Only the first page is returned: with 250 matches and a page size of 100, the 100 newest
		// records come back.
		for (int i = 0; i < found.size() && i < request.getPageSize(); i++) {
			messages.put(found.get(i));
		}
		return new JSONObject().put("logMessages", messages);
	}
}
