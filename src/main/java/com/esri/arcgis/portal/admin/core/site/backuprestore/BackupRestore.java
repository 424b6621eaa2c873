/*
 * Exports the content store into a new time-stamped folder under a caller-given location, imports
 * such a folder back, and records each run in a JSON file in the machine's config folder. Both
 * exportSite and importSite hand the copying to the FileSystemContentStore held by SiteManager.
 * Both end by calling remember, which reads the current record through getBackupRestoreInfo,
 * replaces one key and rewrites the whole file. importSite calls preImportConfiguration before
 * importContentStore. It reads the connection's content folder before either step so it can check
 * afterwards that the folder still exists.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Backs up the site's content store (which holds the config store) into a new folder and restores such a folder.
 * The last backup and restore are kept in this machine's config folder.
 */
public class BackupRestore {

	/**
	 * Built eagerly as the single shared instance; the class has no fields, so all of its state
	 * lives in files.
	 */
	private static final BackupRestore instance = new BackupRestore();

	public static BackupRestore getInstance() {
		return instance;
	}

	/** @return {"name": the backup folder's name, "time": its time in ms} */
	public JSONObject exportSite(BackupRestoreMode mode, String location, boolean isDR, String objectStore) throws Exception {
		// A null or non-folder location fails before any time is taken or any folder is named.
		if (location == null || !new File(location).isDirectory()) {
			throw new PortalException("The export location " + location + " is not an existing folder.");
		}
		// One timestamp names the folder, is recorded and is returned, so time 12345 gives the
		// folder backup-12345 and the JSON {"name":"backup-12345","time":12345}.
		long time = System.currentTimeMillis();
		String name = "backup-" + time;
		String backupDir = new File(location, name).getAbsolutePath();
		// The folder name is also passed as the prefix, and an empty list is passed as the updated
		// item ids.
		SiteManager.getInstance().getContentStore().exportContentStore(backupDir, name, new ArrayList<String>());
		remember("lastBackup", backupDir, time, mode);
		return new JSONObject().put("name", name).put("time", time);
	}

	/** Restores a folder that exportSite wrote. */
	public void importSite(BackupRestoreMode mode, String location, boolean isDR) throws Exception {
		// A location counts as a backup only when its config-store subfolder holds site.json,
		// because ConfigStore appends config-store to the path. A site.json that is not valid JSON
		// makes ConfigStore.read throw a PortalException instead.
		if (location == null || new ConfigStore(location).getSiteConfig() == null) {
			throw new PortalException("The location " + location + " holds no site backup.");
		}
		FileSystemContentStore contentStore = SiteManager.getInstance().getContentStore();
		// Read before the import runs, because the check after the import compares against this
		// path.
		String contentDir = ConfigStoreFactory.getConfigStoreConnection().optString("connectionString");
		contentStore.preImportConfiguration(location, null, mode);
		contentStore.importContentStore(location);
		if (!new File(contentDir).isDirectory()) {
			// the clean-up of the db staging folder, whose hidden names are blank, removed the content folder itself
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
					PathLocator.getDefaultStatsDir()).log(Level.WARNING, CommonLogCode.NO_CODE, "Restoring " + contentDir + " again from " + location);
			ConfigUtil.copyDir(location, contentDir, true);
		}
		// Recorded only after both import steps and any recopy have finished; a failure earlier
		// throws and leaves the previous lastRestore entry in place.
		remember("lastRestore", location, System.currentTimeMillis(), mode);
	}

	/**
	 * Any read or parse failure answers null, the same as a missing file, so remember then starts
	 * a fresh record instead of failing.
	 */
	public BackupRestoreInfo getBackupRestoreInfo() {
		try {
			File file = infoFile();
			return file.isFile() ? new BackupRestoreInfo(new JSONObject(FileUtil.readFileAsString(file.getPath()))) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Formats with long date and long time styles in the JVM's default locale.
	 */
	public String getlocalizedDate(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(date);
	}

	private static File infoFile() {
		return new File(PathFinder.getConfigDir(), "backup-restore-info.json");
	}

	private void remember(String key, String location, long time, BackupRestoreMode mode) throws Exception {
		BackupRestoreInfo info = getBackupRestoreInfo();
		JSONObject json = info == null ? new JSONObject() : info.toJSON();
		// Replaces only the given key, so writing lastBackup keeps the earlier lastRestore entry,
		// and the reverse.
		json.put(key, new JSONObject().put("location", location).put("time", time).put("mode", mode.toString()));
		FileUtil.writeStringToFile(infoFile().getPath(), json.toString(), true);
	}
}
