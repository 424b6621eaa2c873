/*
 * Drives the life cycle of this machine's portal site: creating, joining and deleting it, checking
 * its health and changing its HA membership. A site counts as configured when the connection file
 * exists, and as initialized when the config store that file points at holds a site entry; most
 * operations check one or both. Site state goes into the ConfigStore of the content directory as
 * the users, machines and site entries, plus the security entries from SiteSecurityManager. The
 * machine list decides HA: the first listed machine is the primary and any other is a standby. The
 * helper managers are created lazily under the instance lock.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.index.IndexServer;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The site of this machine: its creation, joining and deletion, its health and its HA state.
 * The state lives in the config store of the site's content directory; this machine's connection
 * file (in its config folder) names that content directory.
 */
public class SiteManager {

	public static boolean E;

	/**
	 * The single shared instance; other managers reach it through getInstance, for example to run
	 * assertSiteConfigured.
	 */
	private static final SiteManager instance = new SiteManager();
	private static final String STORE_TYPE = "fileStore";

	private SystemManager systemManager;
	private SiteSecurityManager siteSecurityManager;
	private SSLManager sslManager;
	private LogManager logManager;

	public static SiteManager getInstance() {
		return instance;
	}

	public boolean isSiteConfigured() {
		// Only checks that the connection file exists, not that its store can be reached or holds
		// a site.
		return ConfigStoreFactory.getConnectionFile().isFile();
	}

	public boolean isSiteInitialized() {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		return store != null && store.get("site") != null;
	}

	public void assertSiteConfigured() {
		// The configured check runs first. A machine with no connection file gets
		// SITE_NOT_INITIALIZED, and one whose store lacks the site entry gets SITE_UNAVAILABLE.
		if (!isSiteConfigured()) {
			throw new PortalException(AdminLogCode.SITE_NOT_INITIALIZED);
		}
		if (!isSiteInitialized()) {
			throw new PortalException(AdminLogCode.SITE_UNAVAILABLE);
		}
	}

	/**
	 * Lazy creation is synchronized so that two threads never get different manager instances. The
	 * three getters below work the same way.
	 */
	public synchronized SystemManager getSystemManager() {
		if (systemManager == null) {
			systemManager = new SystemManager();
		}
		return systemManager;
	}

	public synchronized SiteSecurityManager getSiteSecurityManager() {
		if (siteSecurityManager == null) {
			siteSecurityManager = new SiteSecurityManager();
		}
		return siteSecurityManager;
	}

	public synchronized SSLManager getSSLManager() {
		if (sslManager == null) {
			sslManager = new SSLManager();
		}
		return sslManager;
	}

	public synchronized LogManager getLogManager() {
		if (logManager == null) {
			logManager = new LogManager();
		}
		return logManager;
	}

	public String getSiteKey() {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		// Returns null, rather than throwing, when no store exists or the store has no site
		// config.
		SiteConfig config = store == null ? null : store.getSiteConfig();
		return config == null ? null : config.getSiteKey();
	}

	/** @return the content store this machine is connected to, or null when the site is not configured */
	public FileSystemContentStore getContentStore() {
		JSONObject connection = ConfigStoreFactory.getConfigStoreConnection();
		return connection == null ? null
				: (FileSystemContentStore) ConfigUtil.validateAndCreateStore(STORE_TYPE, connection.toString());
	}

	public void createNewSite(CreateNewSiteRequest request) throws Exception {
		// Refuses to run on a machine whose site is already initialized.
		if (isSiteInitialized()) {
			throw new PortalException(AdminLogCode.SITE_CONFIGURED);
		}
		User admin = request.getInitialAdminUser();
		// Blank means null or whitespace only; the security answer and the other profile fields
		// may be left empty.
		if (admin == null || isBlank(admin.getUsername()) || isBlank(admin.getPassword()) || request.getContentStoreJson() == null) {
			throw new SiteCreationException("The username and password of the initial administrator and the content store are required.");
		}
		// The store JSON becomes a content store before any folder or entry is written.
		FileSystemContentStore contentStore = (FileSystemContentStore) ConfigUtil.validateAndCreateStore(STORE_TYPE,
				request.getContentStoreJson());
		// The connectionString is made absolute, so a relative value resolves against the
		// process's working directory.
		String contentDir = contentDir(request.getContentStoreJson());
		ConfigStore store = new ConfigStore(contentDir);
		// A site config already in that directory means the site exists there, and this machine
		// has to join it.
		if (store.getSiteConfig() != null) {
			throw new SiteCreationException("The content directory " + contentDir + " already holds a site; join it instead.");
		}
		new File(contentDir).mkdirs();
		// Configuring the sharing API and storing the site key may fail without stopping creation;
		// skipped only logs the failure.
		try {
			contentStore.configureSharingAPI();
		} catch (Exception e) {
			skipped("Configuring the portal content", e);
		}
		// This validation is not inside a try, so any exception it throws ends creation before any
		// config entry is written.
		contentStore.validateSharedContent();

		// The site key is a random UUID without hyphens, which is 32 hex characters. The site
		// password is another random UUID and is kept only encrypted.
		JSONObject site = new JSONObject().put("siteKey", UUID.randomUUID().toString().replace("-", ""))
				.put("sitePassword", KeyUtil.encryptKey(UUID.randomUUID().toString(), false));
		try {
			contentStore.storeSiteKeyToContent(new SiteConfig(site));
		} catch (PortalException e) {
			skipped("Storing the site key in the content", e);
		}
		// One random salt serves both the password and the security answer of this user.
		String salt = UUID.randomUUID().toString();
		// Only hashes are stored, each a PBKDF2 of the value with this salt, so the clear password
		// never reaches the store. A blank answer is put as null.
		JSONObject user = new JSONObject().put("username", admin.getUsername()).put("fullName", admin.getFullName())
				.put("firstName", admin.getFirstName()).put("lastName", admin.getLastName()).put("email", admin.getEmail())
				.put("description", admin.getDescription()).put("securityQuestionIdx", admin.getSecurityQuestionIdx())
				.put("securityQuestionAnswer", isBlank(admin.getSecurityQuestionAnswer()) ? null : hash(admin.getSecurityQuestionAnswer(), salt))
				.put("userLevel", admin.getUserLevel() == null ? null : admin.getUserLevel().toString())
				.put("salt", salt).put("password", hash(admin.getPassword(), salt));
		// The site entry and the connection file are written only after the users and the machine
		// list.
		try {
			store.put("users", new JSONObject().put(admin.getUsername(), user));
			// The new site has exactly one machine, this one, which makes it the primary.
			saveMachines(store, Collections.singletonList(localMachine(request.getAdminURL())));
			store.put("site", site);
			writeConnection(contentDir);
			String indexDir = contentDir + File.separator + "index";
			String dbDir = contentDir + File.separator + "db";
			new File(indexDir).mkdirs();
			new File(dbDir).mkdirs();
			// The index and db folders live inside the content directory. They are registered with
			// the system manager, then the system properties are set to an empty object.
			getSystemManager().registerServerDirectory(new ServerDirectory("index", indexDir, ServerDirectoryType.INDEX));
			getSystemManager().registerServerDirectory(new ServerDirectory("db", dbDir, ServerDirectoryType.DB));
			getSystemManager().updateSystemPropertiesLocal(new SystemProperties("{}"));
		} catch (Exception e) {
			// Any failure removes the connection file and the config store directory, then
			// rethrows the same exception.
			ConfigStoreFactory.getConnectionFile().delete();
			FileUtil.deleteDir(store.getDir());
			throw e;
		}
	}

	public void joinSite(JoinSiteRequest request) throws Exception {
		if (isSiteInitialized()) {
			throw new PortalException(AdminLogCode.SITE_CONFIGURED);
		}
		// Joining needs no initial administrator; instead, the given credentials are checked
		// against the site's stored users.
		if (request.getContentStoreJson() == null) {
			throw new SiteCreationException("The content store of the site is required.");
		}
		FileSystemContentStore contentStore = (FileSystemContentStore) ConfigUtil.validateAndCreateStore(STORE_TYPE,
				request.getContentStoreJson());
		String contentDir = contentDir(request.getContentStoreJson());
		ConfigStore store = new ConfigStore(contentDir);
		// Both checks must pass: the store must validate, and its directory must already hold a
		// site config.
		if (!contentStore.validateContentStore() || store.getSiteConfig() == null) {
			throw new PortalException("The content store " + contentDir + " cannot be reached or holds no site.");
		}
		JSONObject users = store.get("users");
		// An unknown user, a null name and a missing users entry all end in the same invalid
		// credentials error.
		JSONObject user = users == null || request.getUserName() == null ? null : users.optJSONObject(request.getUserName());
		// Recomputes the hash with the user's stored salt and compares the bytes with
		// MessageDigest.isEqual, whose running time does not depend on where the bytes differ.
		if (user == null || request.getPassword() == null || !MessageDigest.isEqual(
				hash(request.getPassword(), user.getString("salt")).getBytes(StandardCharsets.UTF_8),
				user.getString("password").getBytes(StandardCharsets.UTF_8))) {
			throw new PortalException("Invalid username or password.");
		}
		List<PortalMachine> machines = store.getAllPortalMachines();
		// A machine already listed with the same name and portal home is not added again, so
		// rejoining leaves the list unchanged.
		if (indexOfLocal(machines) < 0) {
			// The joining machine goes to the end of the list, which makes it a standby because
			// only index 0 is the primary.
			machines.add(localMachine(request.getMachineAdminUrl()));
			saveMachines(store, machines);
		}
		try {
			contentStore.configureSharingAPI();
		} catch (Exception e) {
			skipped("Configuring the portal content", e);
		}
		// The connection file is written last, so this machine counts as configured only after the
		// credential check and its registration have succeeded.
		writeConnection(contentDir);
	}

	/** Removes the site's state (its config store) and this machine's connection. */
	public void deleteSite() throws Exception {
		// Works whether or not a site exists. Without a store, only the connection file is
		// removed, and File.delete on a missing file just returns false.
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		if (store != null) {
			FileUtil.deleteDir(store.getDir());
		}
		ConfigStoreFactory.getConnectionFile().delete();
	}

	/** @return true for an initialized site whose content store validates */
	public boolean healthCheck() {
		try {
			// Any exception, such as a missing content store, is reported as unhealthy.
			return isSiteInitialized() && getContentStore().validateContentStore();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPortalHASite() {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		// Two or more listed machines make an HA site, whichever of them this machine is.
		return store != null && store.getAllPortalMachines().size() > 1;
	}

	public boolean isStandbyMachine() throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		// A standby is an HA machine whose local entry is not first. A machine missing from the
		// list gives -1, so it also reads as a standby.
		return store != null && store.getAllPortalMachines().size() > 1 && indexOfLocal(store.getAllPortalMachines()) != 0;
	}

	public void resumeHAPluginLocal() throws Exception {
		setHAPluginPaused(false);
	}

	public void pauseHAPluginLocal() throws Exception {
		setHAPluginPaused(true);
	}

	/**
	 * Takes this machine out of the HA site that the connection names and removes its connection.
	 * The db folder belongs to the shared content and stays.
	 */
	public void resetMachine(JSONObject connection, String dbDir) throws Exception {
		// HA is checked against the current config store, while the machines are then read from
		// the store that the connection argument names.
		if (!isPortalHASite()) {
			throw new PortalException("This machine is not part of an HA site.");
		}
		ConfigStore store = new ConfigStore(connection.optString("connectionString"));
		List<PortalMachine> machines = store.getAllPortalMachines();
		int local = indexOfLocal(machines);
		if (local >= 0) {
			// Removing the local entry keeps the other machines in order, so if index 0 is
			// removed, the former index 1 becomes the primary.
			machines.remove(local);
			saveMachines(store, machines);
		}
		// The connection file is deleted even when this machine was not listed.
		ConfigStoreFactory.getConnectionFile().delete();
	}

	/** Keeps this machine as the site's only machine. */
	public void restoreToStandAlonePortal() throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		List<PortalMachine> machines = store.getAllPortalMachines();
		int local = indexOfLocal(machines);
		if (local < 0) {
			throw new PortalException("This machine is not registered with the site.");
		}
		// subList(local, local + 1) is a one-element list holding this machine: with machines [A,
		// B] and local at 1, only B is saved.
		saveMachines(store, machines.subList(local, local + 1));
		// A failed HA file cleanup is only logged, so the shortened machine list stays saved
		// either way.
		deleteHAConfigFiles();
	}

	/** Keeps the first machine as the site's only machine; a standby also loses its connection. */
	public void rollbackHA() throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		List<PortalMachine> machines = store.getAllPortalMachines();
		// A site with one machine or none has nothing to roll back.
		if (machines.size() < 2) {
			return;
		}
		// Worked out before saving, because after the save only the first machine is listed.
		boolean standby = indexOfLocal(machines) != 0;
		// With [A, B] and this machine being B, only A stays, and B then drops its connection
		// file.
		saveMachines(store, machines.subList(0, 1));
		deleteHAConfigFiles();
		if (standby) {
			ConfigStoreFactory.getConnectionFile().delete();
		}
	}

	public void startIndexer() {
		IndexServer.start();
	}

	public void stopIndexer() {
		IndexServer.stop();
	}

	private void deleteHAConfigFiles() {
		try {
			// Any failure, including a missing content store, is logged instead of thrown.
			getContentStore().deleteHAConfigFiles();
		} catch (Exception e) {
			skipped("Deleting the HA configuration files", e);
		}
	}

	private void setHAPluginPaused(boolean paused) throws Exception {
		ConfigStore store = ConfigStoreFactory.getConfigStore();
		// Without a store, the empty list makes the lookup fail with SITE_NOT_INITIALIZED.
		List<PortalMachine> machines = store == null ? Collections.<PortalMachine>emptyList() : store.getAllPortalMachines();
		int local = indexOfLocal(machines);
		if (local < 0) {
			throw new PortalException(AdminLogCode.SITE_NOT_INITIALIZED);
		}
		// The whole list is written back with only this machine's paused flag changed.
		machines.get(local).setHaPluginPaused(paused);
		saveMachines(store, machines);
	}

	private static PortalMachine localMachine(String adminURL) throws Exception {
		// A machine is identified by its fully qualified host name and its absolute portal home.
		// The admin URL and the last argument only matter when the entry is stored.
		return new PortalMachine(IPUtil.getFQLocalHost(), new File(PathFinder.getPortalHomeDir()).getAbsolutePath(), adminURL, false);
	}

	private static int indexOfLocal(List<PortalMachine> machines) throws Exception {
		// Matching ignores the admin URL, so an entry built with null is enough to search with.
		PortalMachine local = localMachine(null);
		for (int i = 0; i < machines.size(); i++) {
			// Both name and home must match, so two portal homes on one host count as different
			// machines.
			if (local.getMachineName().equals(machines.get(i).getMachineName())
					&& local.getPortalHome().equals(machines.get(i).getPortalHome())) {
				return i;
			}
		}
		return -1;
	}

	private static void saveMachines(ConfigStore store, List<PortalMachine> machines) {
		JSONArray list = new JSONArray();
		for (PortalMachine machine : machines) {
			list.put(machine.toJSON());
		}
		// The list is stored as {"machines":[...]} under the machines entry, replacing the whole
		// previous list.
		store.put("machines", new JSONObject().put("machines", list));
	}

	private static void writeConnection(String contentDir) throws Exception {
		// Stores the JSON that ConfigUtil builds for the content directory; isSiteConfigured
		// checks that this file exists.
		FileUtil.writeStringToFile(ConfigStoreFactory.getConnectionFile().getPath(),
				ConfigUtil.getContentStoreJson(contentDir).toString(), true);
	}

	private static String contentDir(String contentStoreJson) {
		// Only connectionString is read, and it is made absolute so that the same directory always
		// gives the same path string.
		return new File(new JSONObject(contentStoreJson).getString("connectionString")).getAbsolutePath();
	}

	private static String hash(String value, String salt) throws Exception {
		// PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit key gives 32 bytes, which Base64
		// writes as 44 characters.
		PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
		return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** A content store step that cannot complete (its hidden file names are blank) is logged, not fatal. */
	private static void skipped(String step, Exception e) {
		// Logs a warning with no code to the portal admin logger in the default log home and
		// carries on. The message starts with the step name, as in "Configuring the portal content
		// did not complete: ...".
		LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
				PathLocator.getDefaultStatsDir()).log(Level.WARNING, CommonLogCode.NO_CODE, step + " did not complete: " + e.getLocalizedMessage());
	}
}
