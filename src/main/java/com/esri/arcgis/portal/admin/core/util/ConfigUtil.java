/*
 * Builds and checks the description of a file-system content store, and prepares folders for it.
 * getContentStoreJson writes the JSON that validateAndCreateStore later accepts: type fileStore,
 * the FileSystem provider and an absolute folder path. The other helpers copy folders or single
 * files, check that folders exist and are usable, and rewrite one key of a properties file.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.content.ContentStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.store.content.ProviderType;
import com.esri.arcgis.portal.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for the content store and its folders.
 */
public class ConfigUtil {

	/** @return the content store JSON of a file system content directory */
	public static JSONObject getContentStoreJson(String contentDir) {
		// A relative folder is resolved against the process's working folder at this point, so the
		// stored path does not change if that folder changes later.
		return new JSONObject().put("type", "fileStore").put("provider", ProviderType.FileSystem.toString())
				.put("connectionString", contentDir == null ? null : new File(contentDir).getAbsolutePath());
	}

	public static ProviderType getContentStoreProvider(String contentDir) {
		return ProviderType.FileSystem;
	}

	/**
	 * Creates the content store that a content store JSON names.
	 *
	 * @param storeType the expected store type, or blank for any
	 */
	public static ContentStore validateAndCreateStore(String storeType, String contentStoreJson) {
		JSONObject json = new JSONObject(contentStoreJson);
		String dir = json.optString("connectionString");
		// The store is refused unless its provider is FileSystem and connectionString is
		// non-empty. The type is checked only when storeType is non-empty, so a null or blank
		// storeType accepts any type.
		if (!ProviderType.FileSystem.toString().equals(json.optString("provider")) || dir.isEmpty()
				|| (storeType != null && !storeType.isEmpty() && !storeType.equals(json.optString("type")))) {
			throw new PortalException("Invalid content store: " + contentStoreJson);
		}
		// The path is made absolute again, so JSON written by hand with a relative path still
		// gives an absolute store folder.
		return new FileSystemContentStore(new File(dir).getAbsolutePath());
	}

	public static void copyDir(String src, String dest, boolean overwrite) throws Exception {
		FileUtil.copyDir(src, dest, overwrite);
	}

	/** Copies each existing source (folder or file) to its destination. */
	public static void copyDirs(Map<String, String> dirs, boolean overwrite) throws Exception {
		// Keys are sources and values are destinations. A source that is neither a folder nor a
		// file, for example a missing path, is skipped without error.
		for (Map.Entry<String, String> entry : dirs.entrySet()) {
			File src = new File(entry.getKey());
			if (src.isDirectory()) {
				FileUtil.copyDir(entry.getKey(), entry.getValue(), overwrite);
			} else if (src.isFile()) {
				FileUtil.copyFile(entry.getKey(), entry.getValue(), overwrite);
			}
		}
	}

	public static void validateContentDir(String dir) {
		// File.list returns null when the path is missing or is not a folder, and an empty array
		// for an empty folder; both cases are refused.
		String[] list = new File(dir).list();
		if (list == null || list.length == 0) {
			throw new PortalException("The content directory " + dir + " is missing or empty.");
		}
	}

	public static void validateDir(String name, String dir) {
		File file = new File(dir);
		// The path must be a folder and must be writable, so a read-only folder is refused too.
		if (!file.isDirectory() || !file.canWrite()) {
			throw new PortalException("The " + name + " directory " + dir + " is not accessible.");
		}
	}

	/** Sets one property of a properties file, read from the given stream, and saves it to that file. */
	public static void updateProductConfiguration(InputStream in, String path, String key, String value) throws Exception {
		// The stream is read completely before the file is opened for writing, so the stream may
		// come from that same path; the caller still closes the stream. Other keys are kept, but
		// Properties.store drops the file's comments and order and writes its own timestamp
		// comment line.
		Properties props = new Properties();
		props.load(in);
		props.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(path)) {
			props.store(out, null);
		}
	}
}
