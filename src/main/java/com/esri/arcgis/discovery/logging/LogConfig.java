/*
 * Holds the log folder, level and maximum file age, read from and stored to a properties file in
 * an etc folder. read keeps a static cache keyed by that file's path and reuses the parsed
 * settings while the file's modification time is unchanged. store refreshes the same cache after
 * writing, so every Logger on that etc folder follows new settings from its next record. Missing
 * keys fall back to WARNING and 90 days.
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** The machine's log settings: folder, level and maximum file age in days, kept in the etc folder. */
public class LogConfig {
	static final String FILE_PREFIX = "admin-";
	static final String FILE_SUFFIX = ".log";
	private static final String SETTINGS_FILE = "log-settings.properties";
	// settings file path -> {last modified, settings read}
	private static final Map<String, Object[]> cache = new ConcurrentHashMap<String, Object[]>();

	private String logDir;
	private Level logLevel = Level.WARNING;
	private int maxLogFileAge = 90;

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public int getMaxLogFileAge() {
		return maxLogFileAge;
	}

	public void setMaxLogFileAge(int maxLogFileAge) {
		this.maxLogFileAge = maxLogFileAge;
	}

	/** The log files in the log folder, oldest first. */
	public File[] getLogFiles() {
		// Names have the form admin-yyyy-MM-dd.log from LocalDate, so sorting by name also sorts
		// by day.
		File[] files = new File(logDir).listFiles(
				(dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
		// listFiles returns null when the folder is missing or unreadable; an empty array spares
		// callers that check.
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/** The settings stored in etcDir (read again only when the file changes), else the defaults with defaultLogDir. */
	public static LogConfig read(String etcDir, String defaultLogDir) throws IOException {
		File file = new File(etcDir, SETTINGS_FILE);
		// lastModified is 0 for a missing file, so a missing file is cached as empty settings
		// giving the defaults, and is read once it appears with a new time.
		long stamp = file.lastModified();
		Object[] cached = cache.get(file.getPath());
		Properties settings;
		if (cached != null && (Long) cached[0] == stamp) {
			settings = (Properties) cached[1];
		} else {
			settings = new Properties();
			if (stamp != 0) {
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				}
			}
			cache.put(file.getPath(), new Object[] { stamp, settings });
		}
		LogConfig config = new LogConfig();
		// Values are checked only by parsing: a bad level throws IllegalArgumentException and a
		// non-numeric age NumberFormatException, both reaching the caller.
		config.logDir = settings.getProperty("logDir", defaultLogDir);
		config.logLevel = Level.parse(settings.getProperty("logLevel", Level.WARNING.name()));
		config.maxLogFileAge = Integer.parseInt(settings.getProperty("maxLogFileAge", "90"));
		return config;
	}

	/** Stores these settings in etcDir; loggers reading that folder follow them from then on. */
	public void store(String etcDir) throws IOException {
		Properties settings = new Properties();
		// logDir must be set first, since Properties rejects a null value.
		settings.setProperty("logDir", logDir);
		settings.setProperty("logLevel", logLevel.name());
		settings.setProperty("maxLogFileAge", String.valueOf(maxLogFileAge));
		File file = new File(etcDir, SETTINGS_FILE);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		// Caches what was just written under the file's new time, so the next read here skips
		// parsing.
		cache.put(file.getPath(), new Object[] { file.lastModified(), settings });
	}
}
