/*
 * Holds the single mode FULL, whose name BackupRestore records with each run.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

/**
 * Modes of a site backup and restore.
 */
public enum BackupRestoreMode {
	FULL
}
