/*
 * Runs as a task over a list of target files. For each target, it reads the text from the template
 * path that filePathMap gives, replaces every key of patterns with its value, and overwrites the
 * target with the result. Failures are logged per file and do not stop the remaining files, so
 * call always returns normally.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.util.FileUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Rewrites its share of the content files from their tokenized templates, replacing each pattern by its value.
 */
public class URLUpdaterCallable implements Callable<Void> {

	private final List<String> files;
	private final Map<String, String> filePathMap;
	private final Map<String, String> patterns;
	private final Logger logger;

	public URLUpdaterCallable(List<String> files, Map<String, String> filePathMap, Map<String, String> patterns, Logger logger) {
		this.files = files;
		this.filePathMap = filePathMap;
		this.patterns = patterns;
		this.logger = logger;
	}

	@Override
	public Void call() {
		for (String file : files) {
			try {
				String text = FileUtil.readFileAsString(filePathMap.get(file));
				for (Map.Entry<String, String> pattern : patterns.entrySet()) {
					// Replacements run in the map's iteration order, and each one works on the
					// output of the earlier ones, so a value that contains another key may be
					// replaced again.
					text = text.replace(pattern.getKey(), pattern.getValue());
				}
				// Overwrite is on, so an existing target is replaced; missing parent folders are
				// created by FileUtil.
				FileUtil.writeStringToFile(file, text, true);
			} catch (Exception e) {
				logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, file + ": " + e.getLocalizedMessage());
			}
		}
		return null;
	}
}
