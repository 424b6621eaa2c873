/*
 * Wraps the parsed record file unchanged; toJSON hands back that same object, which
 * BackupRestore.remember edits in place before writing it out.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The last backup and restore of this machine's site: {"lastBackup":{..},"lastRestore":{..}}.
 */
public class BackupRestoreInfo {

	private final JSONObject json;

	BackupRestoreInfo(JSONObject json) {
		this.json = json;
	}

	public static BackupRestoreInfo newInstance() {
		return new BackupRestoreInfo(new JSONObject());
	}

	public JSONObject toJSON() {
		return json;
	}
}
