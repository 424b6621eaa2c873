/*
 * Walks a site through its states over the running server: no site, created, store moved away,
 * deleted, joined from a second home in HA, exported and imported, and indexer restart. There is
 * no @BeforeClass here. Each test calls createSite or deleteSite itself, so the outcome does not
 * depend on run order. Besides the HTTP answers, most checks read the config store through
 * ConfigStoreFactory.
 */
package com.esri.arcgis.portal.admin.core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminTestServer;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.index.IndexServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The site's lifecycle through the running server. */
public class SiteTest {

	private static void ok(JSONObject answer) {
		assertEquals(answer.toString(), "success", answer.getString("status"));
	}

	private static void error(JSONObject answer) {
		assertEquals(answer.toString(), "error", answer.getString("status"));
	}

	private static ConfigStore store() {
		return ConfigStoreFactory.getConfigStore();
	}

	private static String tempDir(String prefix) throws Exception {
		return Files.createTempDirectory(prefix).toString();
	}

	/**
	 * Reads one entry of the stored machines list; entry 1 is the machine that joined second.
	 */
	private static JSONObject machine(int index) {
		return store().get("machines").getJSONArray("machines").getJSONObject(index);
	}

	@Test
	public void rootInEachStateCreateAndDelete() throws Exception {
		AdminTestServer.deleteSite();
		JSONObject root = AdminTestServer.get("/");
		error(root);
		assertTrue(root.toString(), root.toString().contains(AdminLogCode.SITE_NOT_INITIALIZED.message()));
		// While no site exists, the GET form of createNewSite is answered, but a username with a
		// hyphen is refused.
		assertNotEquals("error", AdminTestServer.get("/createNewSite").optString("status"));
		error(AdminTestServer.post("/createNewSite", "username", "ad-min", "password", "admin1234", "contentDir", tempDir("c")));

		AdminTestServer.createSite();
		// The root's value under the empty key must equal the stored site key.
		assertEquals(store().getSiteConfig().getSiteKey(), AdminTestServer.get("/").optString(""));
		JSONObject admin = store().get("users").getJSONObject("admin");
		// The stored user record must not contain the plain password, and the stored site password
		// must differ from what the site config returns.
		assertFalse(admin.toString(), admin.toString().contains("admin1234"));
		assertNotEquals(store().getSiteConfig().getSitePassword(), store().get("site").getString("sitePassword"));
		error(AdminTestServer.get("/createNewSite"));
		error(AdminTestServer.post("/createNewSite", "username", "other", "password", "other1234", "contentDir", tempDir("c")));
		ok(AdminTestServer.get("/healthCheck"));

		// Renaming the store's directory simulates a missing store: the root answers 503, the
		// health check fails and deleteSite is refused. finally renames it back before any later
		// step.
		File dir = new File(store().getDir());
		File away = new File(dir.getPath() + "-away");
		assertTrue(dir.renameTo(away));
		try {
			root = AdminTestServer.get("/");
			assertEquals(root.toString(), 503, root.getInt("code"));
			assertFalse(AdminTestServer.fetch("/healthCheck?f=json").contains("success"));
			error(AdminTestServer.get("/deleteSite"));
		} finally {
			assertTrue(away.renameTo(dir));
		}

		// After the delete, the store directory and the connection file are both gone, and a
		// second delete is an error.
		assertNotEquals("error", AdminTestServer.get("/deleteSite").optString("status"));
		ok(AdminTestServer.post("/deleteSite"));
		assertFalse(dir.exists() || ConfigStoreFactory.getConnectionFile().exists());
		error(AdminTestServer.get("/"));
		error(AdminTestServer.post("/deleteSite"));
	}

	@Test
	public void joinFromSecondHomeThenLeaveHA() throws Exception {
		AdminTestServer.createSite();
		// The connection of the first home's store is what the second home joins with.
		String conn = ConfigStoreFactory.getConfigStoreConnection().toString();
		String home1 = System.getProperty("portal.home");
		String home2 = tempDir("portal-home2");
		// Switching portal.home inside the JVM makes SiteManager act as the second machine;
		// finally always switches back.
		System.setProperty("portal.home", home2);
		try {
			assertNotEquals("error", AdminTestServer.get("/joinSite").optString("status"));
			error(AdminTestServer.post("/joinSite", "username", "admin", "password", "wrong123", "contentStoreJson", conn));
			// A wrong password, or a connection string aimed at a missing directory, makes the
			// join fail and leaves the second home unconfigured.
			error(AdminTestServer.post("/joinSite", "username", "admin", "password", "admin1234", "contentStoreJson",
					conn.replace(new JSONObject(conn).getString("connectionString"), home2 + "/none")));
			assertFalse(SiteManager.getInstance().isSiteConfigured());
			join(conn);
			// After joining, the second machine record names home2 and the machine is a standby,
			// which may neither export nor import.
			assertEquals(home2, machine(1).getString("portalHome"));
			assertTrue(SiteManager.getInstance().isStandbyMachine());
			error(AdminTestServer.get("/exportSite"));
			error(AdminTestServer.get("/importSite"));
			// Pausing and resuming the HA plugin is checked only through the stored flag; the HTTP
			// answers are ignored.
			AdminTestServer.get("/local/stopHAPlugin");
			assertTrue(machine(1).getBoolean("haPluginPaused"));
			AdminTestServer.get("/local/resumeHAPlugin");
			assertFalse(machine(1).getBoolean("haPluginPaused"));

			// A rollback removes the second home's configuration, and the first home then no
			// longer counts as HA.
			ok(AdminTestServer.get("/local/rollbackHA"));
			assertFalse(SiteManager.getInstance().isSiteConfigured());
			System.setProperty("portal.home", home1);
			assertFalse(SiteManager.getInstance().isPortalHASite());

			System.setProperty("portal.home", home2);
			join(conn);
			// deleteHA on the standby also leaves it unconfigured.
			ok(AdminTestServer.get("/local/deleteHA"));
			assertFalse(SiteManager.getInstance().isSiteConfigured());

			join(conn);
			// From the first home, restore ends HA; a later deleteHA has nothing to remove and
			// fails.
			System.setProperty("portal.home", home1);
			assertFalse(SiteManager.getInstance().isStandbyMachine());
			ok(AdminTestServer.get("/local/restore"));
			assertFalse(SiteManager.getInstance().isPortalHASite());
			error(AdminTestServer.get("/local/deleteHA"));
		} finally {
			System.setProperty("portal.home", home1);
		}
	}

	private static void join(String conn) {
		ok(AdminTestServer.post("/joinSite", "username", "admin", "password", "admin1234", "contentStoreJson", conn));
		assertTrue(SiteManager.getInstance().isSiteInitialized());
	}

	@Test
	public void exportImportAndBackupInfo() throws Exception {
		AdminTestServer.createSite();
		String location = tempDir("backups");
		JSONObject answer = AdminTestServer.post("/exportSite", "location", location);
		ok(answer);
		// The export writes a new entry inside location, and lastBackup records that entry's path.
		String backup = AdminTestServer.get("/backupRestoreInfo").getJSONObject("lastBackup").getString("location");
		assertEquals(location, new File(backup).getParent());
		assertNotNull(new ConfigStore(backup).getSiteConfig());

		// Removing systemProperties and dropping a marker into the content dir lets the import
		// show both a restored store and replaced content.
		store().remove("systemProperties");
		File content = new File(ConfigStoreFactory.getConfigStoreConnection().getString("connectionString"));
		assertTrue(new File(content, "marker").createNewFile());
		assertNotEquals("error", AdminTestServer.get("/importSite").optString("status"));
		ok(AdminTestServer.post("/importSite", "location", backup));
		assertNotNull(store().get("systemProperties"));
		assertFalse(new File(content, "marker").exists());
		// Collects sibling directories named after the content dir followed by a dash.
		File[] aside = content.getParentFile().listFiles(f -> f.getName().startsWith(content.getName() + "-"));
		assertEquals(1, aside.length); // a full import moves the old content aside
		assertTrue(new File(aside[0], "marker").exists());
		assertEquals(backup, AdminTestServer.get("/backupRestoreInfo").getJSONObject("lastRestore").getString("location"));
		ok(AdminTestServer.get("/healthCheck"));

		// Export without a location, export to a missing directory and import from a directory
		// that is not a backup must all fail.
		error(AdminTestServer.post("/exportSite"));
		error(AdminTestServer.post("/exportSite", "location", location + "/none"));
		error(AdminTestServer.post("/importSite", "location", location));
	}

	@Test
	public void indexerAndRestart() {
		AdminTestServer.createSite();
		// IndexServer.isRunning follows stop and start in the same JVM.
		ok(AdminTestServer.get("/local/stopIndexer"));
		assertFalse(IndexServer.isRunning());
		ok(AdminTestServer.get("/local/startIndexer"));
		assertTrue(IndexServer.isRunning());
		ok(AdminTestServer.get("/local/restart"));
	}

	@Test
	public void operationsNeedASite() {
		AdminTestServer.deleteSite();
		String message = AdminLogCode.SITE_NOT_INITIALIZED.message();
		// Each answer, GET or POST, must carry the site-not-initialized message.
		for (JSONObject answer : new JSONObject[] { AdminTestServer.get("/exportSite"), AdminTestServer.get("/importSite"),
				AdminTestServer.post("/exportSite", "location", "/tmp"), AdminTestServer.post("/importSite", "location", "/tmp"),
				AdminTestServer.get("/local/stopHAPlugin") }) {
			error(answer);
			assertTrue(answer.toString(), answer.toString().contains(message));
		}
		assertFalse(AdminTestServer.fetch("/healthCheck?f=json").contains("success"));
		// Joining with an empty connection object is refused.
		error(AdminTestServer.post("/joinSite", "username", "admin", "password", "admin1234", "contentStoreJson", "{}"));
	}
}
