/*
 * Declares what a content store offers: setting up portal content and the sharing API, reading and
 * saving its properties files, handling the site key, and exporting and importing the whole store.
 * BackupRestore uses exportContentStore to write a backup. On restore it calls
 * preImportConfiguration and then importContentStore.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.util.EnhancedProperties;

import java.util.List;
import java.util.Map;

/**
 * The site's content store: the portal content, its configuration files and their backups.
 */
public interface ContentStore {

	void configurePortalContent(boolean overWrite);

	void configurePortalContent();

	void configureSharingAPI();

	void storeArchivedPortalConfig();

	void deleteHAConfigFiles() throws Exception;

	EnhancedProperties getPortalConfigProperties();

	void savePortalConfigProperties(EnhancedProperties props);

	EnhancedProperties getNodesProperties();

	void saveNodesProperties(EnhancedProperties props);

	void savePortalHAConfigProperties(EnhancedProperties props);

	EnhancedProperties getPortalHAConfigProperties();

	JSONObject getPropertiesJson() throws Exception;

	void updateHelperServices(String sbaseURL) throws Exception;

	void updateItemUrls(String baseUrl, Map<String, String> patterns) throws Exception;

	void validateSharedContent() throws Exception;

	void updateProductConfiguration() throws Exception;

	boolean validateContentStore();

	JSONObject getSiteKeyJson();

	void storeSiteKeyToContent(SiteConfig siteConfig);

	/**
	 * BackupRestore passes the new backup folder, that folder's name as the prefix, and an empty
	 * list.
	 */
	void exportContentStore(String destContentDir, String prefix, List<String> updatedItemIds) throws Exception;

	/**
	 * BackupRestore calls this before importContentStore, with a null objectStore; it is the only
	 * import step that declares ImportSiteException.
	 */
	void preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode mode) throws ImportSiteException;

	/**
	 * Declares no checked exception, unlike the pre-import step.
	 */
	void importContentStore(String contentImportPath);

	boolean isDirUpdateRequired(String backupPath);

	String getDBStagingDir() throws Exception;

	String getContent(String path) throws Exception;
}
