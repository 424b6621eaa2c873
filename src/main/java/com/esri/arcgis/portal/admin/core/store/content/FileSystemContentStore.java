/*
 * Keeps site content in a directory tree rooted at basedir, the path passed to the FileObjectStore
 * base class. It can fill that directory from a template, rewrite configuration files to point at
 * it, load and save properties and JSON files below it, rewrite URLs in item files on worker
 * threads, and copy it out and back in for export and import. Every path segment and property key
 * comes from the static str table by a fixed index. Most read methods return null when a file is
 * missing; most write methods wrap a failure in PortalException.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.file.FileObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Content store implementation for Portal for ArcGIS content on File System.
 *
 */
public class FileSystemContentStore extends FileObjectStore implements
		ContentStore {
	/**
	 * The log, etc and stats directories passed to the logger are the PathLocator defaults, so
	 * every instance logs to the same place.
	 */
	private Logger logger = LoggerFactory.getPortalAdminLogger(
			PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
			PathLocator.getDefaultStatsDir());	
	
	private static final String spareString;
	/**
	 * Sets the pool size and also the number of slices that updateItemUrls cuts its file list
	 * into.
	 */
	private int threadCount = 10;
	ExecutorService executor = Executors.newFixedThreadPool(threadCount);
	CompletionService<Void> completionService = new ExecutorCompletionService<Void>(
			executor);
	/**
	 * Each method looks up path segments, property keys and messages here by fixed index, so
	 * reordering or inserting entries changes which file or key every caller touches.
	 */
	private static final String[] str;

	static {
		spareString = decode("");
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		// The decoded array has the same length as the encoded one, so index i of str holds the
		// result for encoded entry i.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		// The table is assigned only after the loop has filled every slot, so no method can see it
		// half built.
		str = decoded;
	}

	// Decodes an obfuscated string literal by XOR-ing each char with a rotating key
	private static String decode(String encoded) {
		// toCharArray returns a new array, so changing chars leaves the input string as it was.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters and depends only on the character's position.
			// For example, index 7 gives 7 % 5 = 2, so key 70 is used.
			switch (i % 5) {
			case 0:
				key = 17;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 5;
				break;
			}
			// XOR with the same key is its own inverse, so running the result through this method
			// again gives back the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() returns the JVM's shared instance for equal text, so repeated values in the
		// table share one String object.
		return new String(chars).intern();
	}

	
	/**
	 * Builds a new file system content store
	 *
	 * @param basedir
	 */
	public FileSystemContentStore(String basedir) {
		// The base class keeps the path in the basedir field that every method here builds its
		// paths from.
		super(basedir);
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#configurePortalContent(boolean)
	 */
	@Override
	public void configurePortalContent(boolean overWrite)
	{
        try {
			// A null or empty basedir raises DIR_PATH_EMPTY, but the catch below turns it into
			// UNABLE_TO_UNZIP_PORTAL_CONTENT like any other failure.
			if (basedir != null && !basedir.isEmpty()) {
				// The work targets a named subdirectory of basedir, not basedir itself.
				File dirFile = new File(basedir + File.separator + str[29]);
				boolean isCopyNeeded = false;
				// The result of mkdir is not checked. If the directory cannot be created,
				// isDirectory() below is false, so the copy branch runs instead of the unzip
				// branch.
				if (!dirFile.exists()) {
					// Content directory doesn't exists. Create it.
					dirFile.mkdir();
					isCopyNeeded = true;
				} else if (dirFile.list().length == 0) {
					// Content directory exists but is empty. extract item
					// contents
					isCopyNeeded = true;
				} else {
					// Content directory exists and is not empty. Copy only
					// when overwriting is requested.
					if (overWrite) {
						isCopyNeeded = true;
					}
				}
				if (isCopyNeeded) {
					// An empty directory is filled by unzipping the template archive. A non-empty
					// one, which gets here only when overWrite is true, has the template folder
					// copied over it.
					if (dirFile.isDirectory()
							&& dirFile.list().length == 0) {
						logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
						String zipFileName = PathFinder.getTemplateDir() + File.separator + str[30] + str[27];
						File zipFile = new File(zipFileName);
						// If the archive is missing, nothing is extracted and the directory stays
						// empty, with no error.
						if(zipFile.exists()){
							// The archive is extracted into basedir's parent directory, not into
							// dirFile.
							ZipUtil.unzip(zipFileName,	new File(basedir).getParent());
						}
					} else {
						logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT);
						FileUtil.copyDir(PathFinder.getTemplateDir() + File.separator + str[31], dirFile.getAbsolutePath(), true);
					}
					
				}
			} else {
				throw new PortalException(
						AdminLogCode.DIR_PATH_EMPTY.params(str[28]).message());
			}
        } catch (Exception e) {
        	// Every failure in this method, including the empty-path check above, leaves here as
        	// UNABLE_TO_UNZIP_PORTAL_CONTENT, and the original exception is not attached.
        	throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
        }
	}
	
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#configurePortalContent()
	 */
	@Override
	@SneakyThrows
	public void configurePortalContent() {
		// This check is outside the try, so an empty path surfaces as DIR_PATH_EMPTY and not as an
		// unzip failure.
		if (basedir != null && !basedir.isEmpty()) {
			File dirFile = new File(basedir);

			if (!dirFile.exists()) {
				dirFile.mkdir();
			} else if (!FileUtil.canWrite(basedir)) {
				throw new PortalException(
						AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
			}
			try {
				if (dirFile.isDirectory()) {
					// The template location is read from a properties file in the config directory
					// through Commons Configuration, so it can point outside the install tree.
					String configFilePath = PathFinder.getConfigDir()
							+ File.separator + str[113];

					PropertiesConfiguration configSharingRestApi = new PropertiesConfiguration(configFilePath);
					String portalContentPath = configSharingRestApi
							.getString(str[110]);
					String templateContentDir = portalContentPath
							+ File.separator + str[112];
					File templateDirFile = new File(templateContentDir);
					// A non-empty template directory takes precedence over the archive. Its
					// content is copied only when basedir is empty, and the method returns either
					// way, so the archive is never used in that case.
					if (templateDirFile.exists() && templateDirFile.list().length != 0) {
						// Template content is available: copy it into an empty content directory
						if (dirFile.exists() && dirFile.list().length == 0) {
							logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT);
							FileUtil.copyDir(templateContentDir, dirFile.getAbsolutePath(), true);
						}
						return;
					}
					// This branch is reached when the template directory is missing or empty.
					// Unlike the one-argument overload, it unzips whether or not basedir already
					// holds files.
					logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT);
					String zipFileName = PathFinder.getTemplateDir()
							+ File.separator + str[108]
							+ str[111];
					File zipFile = new File(zipFileName);
					if(zipFile.exists()){
						// Like the overload above, it extracts into the parent of basedir.
						ZipUtil.unzip(zipFileName, dirFile.getParent());
					}
				}
			} catch (Exception e) {
				throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
			}
		} else {
			throw new PortalException(
					AdminLogCode.DIR_PATH_EMPTY.params(str[109]).message());
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#configureSharingAPI()
	 */
	@Override
	public void configureSharingAPI() {
		try {
			// The content directory is prepared first, so a failure there stops the method before
			// any configuration file is touched.
			configurePortalContent();
			EnhancedProperties props = new EnhancedProperties(
					PathFinder.getGwConfigPropertiesFilePath());
			File dirFile = new File(basedir);
			// One property gets basedir's absolute path. The three set just below are written as
			// empty strings.
			props.setProperty(str[84], str[85]);
			props.setProperty(str[89], dirFile.getAbsolutePath());
			props.setProperty(str[95], "");
			props.setProperty(str[86], "");
			props.setProperty(str[87], "");
			
			// The properties are saved before the XML edits, so a failure in the XML step leaves
			// the properties file already changed.
			props.save();		
			
			String gwConfigPortalXmlFilePath = PathFinder.getGWConfigPortalXmlFilePath();
			String content = FileUtil.readFileAsString(gwConfigPortalXmlFilePath);
			String FromString = str[88];
			String ToString = str[93];
			// String.replace swaps every literal occurrence, with no regex. If the text is absent,
			// the file is written back unchanged.
			content = content.replace(FromString, ToString);
			FileUtil.writeStringToFile(gwConfigPortalXmlFilePath, content, true);
			
			// This second XML file lives under the portal home directory, not in the config
			// location used above.
			String portalXmlFilePath = PathFinder.getPortalHomeDir() + File.separator + str[94] 
					+ File.separator + str[92] + File.separatorChar + str[91];
			content = FileUtil.readFileAsString(portalXmlFilePath);
			FromString = str[82];
			ToString = str[83];
			content = content.replace(FromString, ToString);
			FileUtil.writeStringToFile(portalXmlFilePath, content, true);
			
		} catch (Exception e) {
			logger.debug(e);
			logger.log(Level.SEVERE, AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR.params(str[90], e.getLocalizedMessage()));
			// The caller gets PortalException wrapping the original. That includes a
			// PortalException already raised by configurePortalContent.
			throw new PortalException(e);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#storeArchivedPortalConfig()
	 */
	@Override
	public void storeArchivedPortalConfig() {
		File portalConfigFile;
		try {
			portalConfigFile = new File(PathFinder.getConfigDir()
					+ File.separator + str[63]);
			// If there is no source config file, nothing is copied and nothing fails.
			if (portalConfigFile.exists()) {
				String destArchivePortalConfigFile = this.basedir
						+ File.separator + str[64]
						+ File.separator + str[66];
				// The source is copied to a fixed file name inside a folder under basedir, and
				// existing content may be replaced, so each call overwrites the previous archive
				// copy.
				FileUtil.copyFile(portalConfigFile.getAbsolutePath(),
						destArchivePortalConfigFile + File.separator +
						str[65], true);
			}
		} catch (Exception e) {
			throw new PortalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#deleteHAConfigFiles()
	 */
	@Override
	public void deleteHAConfigFiles() throws Exception {
		String configFileLocation = this.basedir + File.separator
				+ str[25] + File.separator + str[24];
		String propertiesFilePath = configFileLocation + File.separator
				+ str[26];
		File propertiesFile = new File(propertiesFilePath);
		try {
			// The boolean result of delete() is ignored, so a file that cannot be removed is
			// skipped silently. The catch only passes thrown exceptions on unchanged.
			if (propertiesFile.exists()) {
				propertiesFile.delete();
			}
		} catch (Exception e) {
			throw e;
		}
		String configXMLFilePath = configFileLocation + File.separator
				+ str[23];
		File configXMLFile = new File(configXMLFilePath);
		try {
			if (configXMLFile.exists()) {
				configXMLFile.delete();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getPortalConfigProperties()
	 */
	@Override
	public EnhancedProperties getPortalConfigProperties() {
		// Null is returned both when the file does not exist and when it cannot be parsed, so
		// callers must check for null.
		EnhancedProperties props = null;
		try {
			String portalConfigPropertiesPath = this.basedir
					+ File.separator + str[71] + File.separator
					+ str[70] + File.separator + str[69];
			File file = new File(portalConfigPropertiesPath);
			if (file.exists()) {
				props = new EnhancedProperties(portalConfigPropertiesPath);
			}
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
		}
		// A parse failure is only logged at debug level, so callers cannot tell it apart from a
		// missing file.
		return props;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#savePortalConfigProperties(com.esri.arcgis.portal.util.EnhancedProperties)
	 */
	@Override
	public void savePortalConfigProperties(EnhancedProperties props) {
		try {
			// Writes back to the file that props is bound to. A save failure becomes
			// PortalException.
			props.save();
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getNodesProperties()
	 */
	@Override
	public EnhancedProperties getNodesProperties() {
		// Any exception while loading is logged at debug level and gives null, the same as a
		// missing file.
		EnhancedProperties props = null;
		try {
			String nodesPropertiesPath = this.basedir + File.separator + str[33]
					+ File.separator + str[35] + File.separator
					+ str[34];
			File nodesPropsFile = new File(nodesPropertiesPath);
			if (nodesPropsFile.exists()) {
				props = new EnhancedProperties(nodesPropertiesPath);
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		}
		return props;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#saveNodesProperties(com.esri.arcgis.portal.util.EnhancedProperties)
	 */
	@Override
	public void saveNodesProperties(EnhancedProperties props) {
		try {
			// Properties created in memory have no backing file. They are bound to the default
			// path under basedir before saving, so later saves go to that file.
			if (props.getFile() != null) {
				props.save();
			} else {
				props.setFile(new File(this.basedir
						+ File.separator + str[115] + File.separator
						+ str[114] + File.separator + str[116]));
				props.save();
			}
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getPropertiesJson()
	 */
	@Override
	public JSONObject getPropertiesJson() throws Exception {
		String portalPropsPath = this.basedir + File.separator + str[80]
				+ File.separator + str[81] + File.separator
				+ str[79];
		File portalPropsFile = new File(portalPropsPath);
		// Returns null only when the file is missing. A read or JSON parse error reaches the
		// caller.
		if (portalPropsFile.exists()) {
			String portalPropsString = FileUtil
					.readFileAsString(portalPropsPath);
			return new JSONObject(portalPropsString);
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#updateHelperServices(java.lang.String)
	 */
	@Override
	public void updateHelperServices(String sbaseURL) throws Exception{
		String gpServicesPath = this.basedir + File.separator + str[38]
				+ File.separator + str[55] + File.separator
				+ str[48];
		File gpServicesFile = new File(gpServicesPath);
		// The two JSON files are handled one after the other. An exception on the first ends the
		// method, so the second is not updated.
		if (gpServicesFile.exists()) {
			String gpServicesString = FileUtil
					.readFileAsString(gpServicesPath);
			JSONObject gpServicesObj = new JSONObject(gpServicesString);
			if (gpServicesObj.has(str[49])) {
				// Each step goes one level deeper: outer object, nested properties object, then
				// the object that holds the URL.
				JSONObject gpProps = gpServicesObj.getJSONObject(str[47]);
				try{
					if (gpProps != null && gpProps.has(str[42])) {
						JSONObject gpPropsArcgisOnline = gpProps.getJSONObject(str[36]);
						if (gpPropsArcgisOnline != null) {
							String partURL = str[50];
							String orgUrl = gpPropsArcgisOnline
									.getString(str[61]);
							// A URL that is null or ends with partURL is rebuilt as a fixed prefix
							// plus sbaseURL plus partURL. Any other value is left as is and the
							// file is not rewritten.
							if (orgUrl == null || orgUrl.endsWith(partURL)) {
	
								// The changed inner objects are put back into their parents before
								// the whole outer object is written to the same path.
								orgUrl = str[51] + sbaseURL + partURL;
								gpPropsArcgisOnline.put(str[43], orgUrl);
								gpProps.put(str[39], gpPropsArcgisOnline);
								gpServicesObj.put(str[56], gpProps);
								FileUtil.writeStringToFile(gpServicesPath,
										gpServicesObj.toString(), true);
							}
						}
					}
				}catch(Exception e){
					throw e;
				}
				
			}
		}
	
		String portalPropsPath = this.basedir + File.separator + str[57]
				+ File.separator + str[41] + File.separator
				+ AdminProperties.get(str[62]) + File.separator
				+ str[54];
		File portalPropsFile = new File(portalPropsPath);
		if (portalPropsFile.exists()) {
			String portalPropsString = FileUtil
					.readFileAsString(portalPropsPath);
			JSONObject portalPropsObj = new JSONObject(portalPropsString);
			if (portalPropsObj.has(str[59])) {
				JSONObject portalProps = portalPropsObj.getJSONObject(str[53]);
				try{
					if(portalProps != null && portalProps.has(str[45])){
						JSONObject portalPropsArcgisOnline = portalProps.getJSONObject(str[44]);
						if (portalPropsArcgisOnline != null) {
							String partURL = str[40];
							String orgUrl = portalPropsArcgisOnline.getString(str[60]);
							if(orgUrl == null || orgUrl.endsWith(partURL)){
								orgUrl = str[58] + sbaseURL
										+ partURL;
								portalPropsArcgisOnline.put(str[37], orgUrl);
								portalProps.put(str[46] ,portalPropsArcgisOnline);
								portalPropsObj.put(str[52], portalProps);
								FileUtil.writeStringToFile(portalPropsPath, portalPropsObj.toString(), true);
							}
						}
					}
				}catch(Exception e){
					throw e;
				}
				
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#updateItemUrls(java.lang.String, java.util.Map)
	 */
	@Override
	public void updateItemUrls(String baseUrl,
			Map<String, String> patterns) throws Exception {
		Map<String, String> filePathMap = new HashMap<String, String>();

		String line;

		// The list file in the template directory names one relative content path per line.
		BufferedReader br = new BufferedReader(new FileReader(
				PathFinder.getTemplateDir() + File.separator
						+ str[72]));
		while ((line = br.readLine()) != null) {
			String relativeFilePath = line.replace("", File.separator);
			// basedir and the relative path are joined with no separator in between, so each
			// listed path must supply its own leading separator.
			String absoluteContentFilePath = basedir + relativeFilePath;
			String setupContentFilePath = PathFinder.getTokenizedFilesDir(false) + File.separator
					+ relativeFilePath;
			// Each map entry pairs a content file under basedir with its tokenized source copy.
			// Repeated lines give the same key, so each file is updated once.
			filePathMap.put(absoluteContentFilePath, setupContentFilePath);

		}
		br.close();
		
		// A fresh pool is created and shut down on every call, so concurrent calls do not share
		// threads.
		ExecutorService localExecutor = Executors.newFixedThreadPool(threadCount);
		CompletionService<Void> localCompletion = new ExecutorCompletionService<Void>(
				localExecutor);
		try {
			// Parallelize update portion
			List<String> keySet = new ArrayList<String>(filePathMap.keySet());
			int size = keySet.size();
			// chunkSize is the ceiling of size / threadCount. For example, 23 files give 23 / 10 =
			// 2 with remainder 3, so chunkSize is 3. Slices 0 to 7 cover [0,3) through [21,23),
			// and slices 8 and 9 start past the end and are skipped, so 8 tasks run. With no
			// files, chunkSize is 0 and nothing is submitted.
			int chunkSize = size / threadCount;
			int exceedIdx = size % threadCount;
			if(exceedIdx>0)
			chunkSize++;

			int submittedCount = 0;
			for (int i = 0; i < threadCount; i++) {
				int start = i * chunkSize;
				int end = (i + 1) * chunkSize;
				if (start < keySet.size()) {
					// The slice that would run past the list is cut at size. The last possible
					// slice is also made to end at size.
					if (end > keySet.size() || i + 1 == threadCount)
						end = keySet.size();
					localCompletion.submit(new URLUpdaterCallable(keySet
							.subList(start, end), filePathMap,
							patterns, logger));
					submittedCount++;
				}
			}

			// Wait only for the tasks that were actually submitted
			for (int i = 0; i < submittedCount; i++) {
				// take() waits for the next finished task, and get() rethrows that task's failure
				// wrapped in ExecutionException. The first failure ends the wait loop.
				localCompletion.take().get();
			}
		} catch (Exception e) {
			logger.debug(e);
			// Failures are only logged as a warning and are not passed to the caller, so some
			// files may be left unchanged without the caller knowing.
			logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, e.getLocalizedMessage());
		} finally {
			// shutdown() accepts no new tasks but does not interrupt running ones, so slices still
			// in progress after a failure keep running.
			localExecutor.shutdown();
		}
		
		

	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#validateSharedContent()
	 */
	@Override
	public void validateSharedContent() throws Exception {
		try {
			// The checks run in a fixed order and the first one that fails throws its own log
			// code. A null basedir throws NullPointerException here instead.
			if (this.basedir.isEmpty()) {
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			File dirFile = new File(this.basedir);
			if (!dirFile.exists()) {
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			if (!FileUtil.canWrite(this.basedir)) {
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
			}
		} catch (Exception e) {
			throw e;
		}
		// The last check requires an items subfolder that is a directory. A plain file with that
		// name fails.
		String itemsFolder = this.basedir + File.separator
				+ str[32];
		try {
			File dirFile2 = new File(itemsFolder);
			if (!dirFile2.exists() || !dirFile2.isDirectory()) {
				throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#updateProductConfiguration()
	 */
	@Override
	public void updateProductConfiguration() throws Exception {
		InputStream productIs = null;
		try {
			File productConfigFile = new File(PathFinder.getConfigDir()
					+ File.separatorChar + str[76]);

			// If the product config file is missing, the method does nothing.
			if (productConfigFile.exists()) {
				productIs = new FileInputStream(productConfigFile);
				// The content root passed on is basedir's parent. If the parent is null, as for a
				// root path or a single-segment relative path, the method throws with basedir in
				// the message.
				File contentDir = (new File(this.basedir)).getParentFile();
				if (contentDir != null) {
					ConfigUtil.updateProductConfiguration(productIs,
							productConfigFile.getCanonicalPath(),
							str[78],
							contentDir.getCanonicalPath());
				} else {
					throw new PortalException(str[77]
							+ this.basedir);
				}
			}
		} finally {
			// The stream is closed in every case, and close errors are discarded so they cannot
			// hide the original exception.
			try {
				if (productIs != null) {
					try {
						productIs.close();
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#validateContentStore()
	 */
	@Override
	public boolean validateContentStore() {
		// The store is judged invalid if shared-content validation throws, or if basedir is an
		// existing but empty directory.
		boolean contentValid = true;
		File contentDir = new File(this.basedir);
		try {
			validateSharedContent();
		} catch (Exception ex) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
	    			PathLocator.getDefaultStatsDir()).log(Level.SEVERE,AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
			contentValid = false;
		}
		try {
			// If basedir is not a directory, the emptiness check is skipped and does not change
			// the result.
			if (contentDir.isDirectory() && contentDir.list().length == 0) {
				contentValid = false;
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			// When validation itself failed, the same SEVERE code is logged twice: once in the
			// catch above and once here.
			if (!contentValid) {
				LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
		    			PathLocator.getDefaultStatsDir()).log(Level.SEVERE,AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE);
			}
		} catch (Exception e) {
			throw e;
		}
		return contentValid;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#savePortalHAConfigProperties(com.esri.arcgis.portal.util.EnhancedProperties)
	 */
	@Override
	public void savePortalHAConfigProperties(EnhancedProperties props) {
		try {
			// As with saveNodesProperties, unbound properties get a default file under basedir
			// before they are saved.
			if (props.getFile() != null)
				props.save();
			else {
				props.setFile(new File(this.basedir
						+ File.separator + str[104] + File.separator + str[106] + File.separator
						+ str[105]));
				props.save();
			}
		} catch (ConfigurationException e) {
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getPortalHAConfigProperties()
	 */
	@Override
	public EnhancedProperties getPortalHAConfigProperties() {
		// Returns null when the file is missing or fails to load. The error is logged only at
		// debug level.
		EnhancedProperties props = null;
		try {
			String haConfigPropertiesPath = this.basedir + File.separator
					+ str[20] + File.separator + str[19]
					+ File.separator + str[18];
			File haConfigPropsFile = new File(haConfigPropertiesPath);
			if (haConfigPropsFile.exists()) {
				props = new EnhancedProperties(haConfigPropertiesPath);
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
		}
		return props;
	}
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getSiteKeyJson()
	 */
	@Override
	public JSONObject getSiteKeyJson() {
		JSONObject keyJson = null;
		try {
			String keyFilePath = this.basedir + File.separator
					+ str[67];
			// A missing key file gives null without logging anything.
			if (!new File(keyFilePath).exists()) {
				return keyJson;
			}
			keyJson = new JSONObject(FileUtil.readFileAsString(keyFilePath));
		} catch (Exception e) {
			// Read or JSON errors are logged at debug level and null is returned, so a corrupt
			// file looks the same to callers as a missing one.
			LoggerFactory.getPortalAdminLogger(
					PathLocator.getDefaultLogHomeDir(),
					PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir())
					.debug(str[68]
							+ e.getLocalizedMessage());
		}
		return keyJson;
	}
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#storeSiteKeyToContent(com.esri.arcgis.portal.admin.core.security.SiteConfig)
	 */
	@Override
	public void storeSiteKeyToContent(SiteConfig siteConfig) {
		try {
			String keyStoreFilePath = this.basedir + File.separator
					+ str[22];
			// Stores siteConfig's toString() output as the file's whole content, replacing what
			// was there.
			FileUtil.writeStringToFile(keyStoreFilePath, siteConfig.toString(),
					true);
		} catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(
					PathLocator.getDefaultLogHomeDir(),
					PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir())
					.debug(str[21]
							+ e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#exportContentStore(java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	public void exportContentStore(String destContentDir,
			String prefix, List<String> updatedItemIds)
			throws Exception {
		String portalContentLocation = basedir + File.separator
				+ str[0] + File.separator + str[14];
		String portalContentDir = destContentDir + File.separator
				+ str[3] + File.separator + str[4];
		// Keys are source paths under basedir and values are destination paths under
		// destContentDir. The map is handed to ConfigUtil.copyDirs to copy in one call.
		Map<String, String> destDirs = new HashMap<String, String>();
		destDirs.put(portalContentLocation, portalContentDir);
		String archivedPortalConfigDir = basedir
				+ File.separator + str[10]
				+ File.separator + str[7];
		String archivedPortalConfigFile = destContentDir + File.separator
				+ str[5] + File.separator
				+ str[8];
		destDirs.put(archivedPortalConfigDir, archivedPortalConfigFile);
		String extraContentDir = basedir
				+ File.separator + str[11]
				+ File.separator + str[9];
		String exportExtraContentDir = destContentDir + File.separator
				+ str[6] + File.separator
				+ str[15];
		destDirs.put(extraContentDir, exportExtraContentDir);
		String siteKeyFile = basedir
				+ File.separator + str[1]
				+ File.separator + str[17];
		// The site key file is exported only if it exists, so a store without one still exports.
		if (new File(siteKeyFile).exists()) {
			String exportSiteKeyFilePath = destContentDir + File.separator
					+ str[2] + File.separator
					+ str[16];
			destDirs.put(siteKeyFile, exportSiteKeyFilePath);
		}
		// Each updated item id adds its own folder. Repeated ids map to the same key and are
		// copied once. An empty list exports only the fixed entries.
		for (String id : updatedItemIds) {
			String updatedItemLocation = basedir + File.separator
					+ str[12] + File.separator + id;
			String exportItemLocation = destContentDir
					+ File.separator + str[13]
					+ File.separator + id;
			destDirs.put(updatedItemLocation, exportItemLocation);
		}
		ConfigUtil.copyDirs(destDirs, true);
		// The exported tree is validated after copying, so a validation failure comes after files
		// have already been written to the destination.
		ConfigUtil.validateContentDir(destContentDir);

	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#preImportConfiguration(java.lang.String, java.lang.String, com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode)
	 */
	@Override
	public void preImportConfiguration(String backupPath,
			String objectStore, BackupRestoreMode mode)
			throws ImportSiteException {
		// Only a FULL restore moves basedir aside. Other modes leave it in place.
		if (mode == BackupRestoreMode.FULL) {
			try {
				// The old directory is renamed by adding a dash and the current epoch millis. For
				// example, /data/content at 1700000000000 becomes /data/content-1700000000000.
				FileUtil.renameTo(basedir, basedir + "-"
						+ System.currentTimeMillis());
			} catch (Exception e) {
				// A failed rename is only logged, so the import goes on with the old content still
				// in place.
				logger.log(Level.WARNING, AdminLogCode.RENAME_DIR_FAILED.params(basedir));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#importContentStore(java.lang.String)
	 */
	@Override
	@SneakyThrows
	public void importContentStore(String contentImportPath) {
		try {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[] { str[97] });
			try {
				// Copies the imported tree over basedir and validates it. Any failure in these
				// steps triggers one more copy and validation.
				ConfigUtil.copyDir(contentImportPath, basedir, true);
				logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, new String[] { str[100] });
				ConfigUtil.validateContentDir(basedir);
			} catch (Exception e) {
				// If the retry also fails, the outer catch reports IMPORT_CONTENT_FAILED, with the
				// cause logged only at debug level.
				ConfigUtil.copyDir(contentImportPath, basedir, true);
				ConfigUtil.validateContentDir(basedir);
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			logger.log(Level.SEVERE,AdminLogCode.IMPORT_CONTENT_FAILED);
			throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
		} 
		try {
			// After a successful import, a staging subdirectory that came with the imported
			// content is removed.
			if (basedir != null && !basedir.isEmpty()) {
				String dbStagingDir = basedir
						+ File.separator
						+ str[101]
						+ File.separator
						+ str[98];
				try {
					if (new File(dbStagingDir).exists()) {
						logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, new String[] { str[102] });
						// A failed delete is only logged as a warning, so the import still counts
						// as successful.
						if (!FileUtil.deleteDir(dbStagingDir)) {
							logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { str[96] });
						} else {
							logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, new String[] { str[99] });
						}
					}
				} catch (Exception e) {
					throw e;
				}
			}
		} catch (Exception e) {
			throw e;
		}
			
	}
	
	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#isDirUpdateRequired(java.lang.String)
	 */
	@Override
	public boolean isDirUpdateRequired(String backupPath) {
		boolean updateRequired = true;
		try {
			String contentStoreJSONStr = ConfigUtil
					.getContentStoreJson(backupPath).toString();
			// Builds a store from the content-store JSON saved in the backup, using the type key
			// from the table.
			ContentStore contentStore = ConfigUtil
					.validateAndCreateStore(
							str[103],
							contentStoreJSONStr);
			// If the backup describes a different kind of store, this cast throws, the catch below
			// runs and the method returns true.
			FileSystemContentStore fsContentStore = (FileSystemContentStore) contentStore;
			try {
				// Returns false only when the backup's directory and this store's basedir resolve
				// to the same directory.
				if (FileUtil.isSameDir(new File(this.basedir), new File(
						fsContentStore.basedir))) {
					updateRequired = false;
				}
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			// Any failure, including a missing or unreadable backup, is logged as a warning and
			// counts as needing an update.
			logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[] { e.getLocalizedMessage() });
			updateRequired = true;
		}
		return updateRequired;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getDBStagingDir()
	 */
	@Override
	public String getDBStagingDir() throws Exception {
		String dbStagingDir = null;
		try {
			if (basedir != null && !basedir.isEmpty()) {
				dbStagingDir = basedir
						+ File.separator
						+ str[73];
				try {
					// The result of mkdir is ignored. validateDir below is what reports a staging
					// directory that is missing or unusable.
					if (!new File(dbStagingDir).exists()) {
						new File(dbStagingDir).mkdir();
					}
				} catch (Exception e) {
					throw e;
				}
				ConfigUtil.validateDir(str[75],dbStagingDir);
			} else {
				throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(str[74]).message());
			}
		} catch (Exception e) {
			// Every failure, including the empty-path case, is rethrown as PortalException with
			// only the original message; the cause is not attached.
			throw new PortalException(e.getLocalizedMessage());
		}
		return dbStagingDir;
	}

	/* (non-Javadoc)
	 * @see com.esri.arcgis.portal.admin.core.store.content.ContentStore#getContent(java.lang.String)
	 */
	@Override
	public String getContent(String path) throws Exception {
		String filepath = null;
		try{
			String contentDir = basedir + File.separator + str[107];
			filepath = contentDir + File.separator + path;
			// Paths that resolve outside the content subdirectory, for example through .. segments
			// or symbolic links, give null, just as a missing file does.
			if(!isWithinDir(new File(contentDir), new File(filepath)) || !(new File(filepath).exists())){
				return null;
			} else {
				return FileUtil.readFileAsString(filepath);
			}
		}catch(Exception e){
			// Read errors are logged at debug level and the method falls through to return null.
			logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[] { e.getLocalizedMessage() });
		}
		return null;
	}

	private static boolean isWithinDir(File dir, File file) throws IOException {
		// Canonical paths resolve . and .. segments and symbolic links before the two paths are
		// compared.
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Adding a trailing separator stops a sibling with a longer name from matching. For
		// example, base /a/content gives prefix /a/content/, so /a/contentX is rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
}
