/*
 * Exercises directories, web adaptors, the web adaptor config, /local settings and entitlements
 * against a site created once for the class. Results of the /system endpoints are read back over
 * HTTP, while results of /local calls are checked in the config store or through SystemManager
 * directly. error takes an expected code and checks it only when it is positive, so 0 accepts any
 * code. noSiteRefusesEverything deletes the site and recreates it in finally, so later tests in
 * the class keep a site.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminTestServer;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** Directories, web adaptors and the /local system settings through the running server. */
public class SystemTest {

	@BeforeClass
	public static void site() {
		AdminTestServer.createSite();
	}

	private static void ok(JSONObject answer) {
		assertEquals(answer.toString(), "success", answer.getString("status"));
	}

	/**
	 * error(0, a) passes for any error answer, while error(404, a) also needs code 404.
	 */
	private static void error(int code, JSONObject answer) {
		assertEquals(answer.toString(), "error", answer.getString("status"));
		if (code > 0) {
			assertEquals(answer.toString(), code, answer.getInt("code"));
		}
	}

	private static JSONObject stored(String name) {
		return ConfigStoreFactory.getConfigStore().get(name);
	}

	@Test
	public void directoriesRegisterListGetEdit() {
		JSONArray dirs = AdminTestServer.get("/system/directories").getJSONArray("directories");
		// A new site lists a directory named index and one of type DB among its defaults.
		assertTrue(dirs.toString(), dirs.toString().contains("\"name\":\"index\"") && dirs.toString().contains("\"DB\""));
		assertNotEquals("error", AdminTestServer.get("/system/directories/register").optString("status"));
		ok(AdminTestServer.post("/system/directories/register", "name", "extra", "physicalPath", "/data/extra",
				"directoryType", "INDEX", "description", "spare"));
		JSONObject dir = AdminTestServer.get("/system/directories/extra");
		assertEquals("/data/extra", dir.getString("physicalPath"));
		assertEquals("INDEX", dir.getString("directoryType"));
		assertEquals("extra", AdminTestServer.get("/system/directories/extra/edit").getString("name"));
		// An edit that gives only physicalPath keeps the other fields, as the description check
		// shows.
		ok(AdminTestServer.post("/system/directories/extra/edit", "physicalPath", "/data/moved"));
		dir = AdminTestServer.get("/system/directories/extra");
		assertEquals("/data/moved", dir.getString("physicalPath"));
		assertEquals("spare", dir.getString("description"));
		// The /local edit takes the whole directory as JSON, so it can also replace the
		// description.
		ok(AdminTestServer.post("/local/editDirectory", "serverDirectory",
				"{\"name\":\"extra\",\"physicalPath\":\"/data/local\",\"directoryType\":\"INDEX\",\"description\":\"here\"}"));
		assertEquals("here", AdminTestServer.get("/system/directories/extra").getString("description"));
	}

	@Test
	public void directoryErrors() {
		ok(AdminTestServer.post("/system/directories/register", "name", "dup", "physicalPath", "/d", "directoryType", "DB"));
		// Registering a duplicate name fails and keeps the first path.
		error(0, AdminTestServer.post("/system/directories/register", "name", "dup", "physicalPath", "/e", "directoryType", "DB"));
		assertEquals("/d", AdminTestServer.get("/system/directories/dup").getString("physicalPath"));
		error(404, AdminTestServer.get("/system/directories/none"));
		error(404, AdminTestServer.post("/system/directories/none/edit", "physicalPath", "/x"));
		// An unknown name gives 404 for get, edit and the /local edit; malformed JSON gives an
		// error without a fixed code.
		error(404, AdminTestServer.post("/local/editDirectory", "serverDirectory", "{\"name\":\"none\",\"directoryType\":\"DB\"}"));
		error(0, AdminTestServer.post("/local/editDirectory", "serverDirectory", "{\"name\":"));
	}

	@Test
	public void webAdaptorsRegisterGetEditUnregister() {
		assertNotEquals("error", AdminTestServer.get("/system/webadaptors/register").optString("status"));
		ok(AdminTestServer.post("/system/webadaptors/register", "webAdaptorURL", "https://web.example.com/portal",
				"machineName", "web", "machineIP", "10.0.0.5", "description", "front", "httpPort", "80", "httpsPort", "443"));
		JSONArray list = AdminTestServer.get("/system/webadaptors").getJSONArray("webAdaptors");
		// The new adaptor is taken as the last in the list, and its id comes from the server.
		JSONObject adaptor = list.getJSONObject(list.length() - 1);
		String id = adaptor.getString("id");
		assertEquals("https://web.example.com/portal", adaptor.getString("webAdaptorURL"));
		assertEquals("web", AdminTestServer.get("/system/webadaptors/" + id).getString("machineName"));
		// Editing changes the description and ports but keeps the URL.
		ok(AdminTestServer.post("/system/webadaptors/" + id + "/edit", "description", "edited", "httpPort", "8080", "httpsPort", "8443"));
		adaptor = AdminTestServer.get("/system/webadaptors/" + id);
		assertEquals("edited", adaptor.getString("description"));
		assertEquals(8443, adaptor.getInt("httpsPort"));
		assertEquals("https://web.example.com/portal", adaptor.getString("webAdaptorURL"));
		// The GET form of unregister returns the adaptor without removing it. The POST removes it,
		// after which get, unregister and edit all give 404 and the list is one shorter.
		assertEquals(id, AdminTestServer.get("/system/webadaptors/" + id + "/unregister").getString("id"));
		ok(AdminTestServer.post("/system/webadaptors/" + id + "/unregister"));
		error(404, AdminTestServer.get("/system/webadaptors/" + id));
		error(404, AdminTestServer.post("/system/webadaptors/" + id + "/unregister"));
		error(404, AdminTestServer.post("/system/webadaptors/" + id + "/edit", "description", "x"));
		assertEquals(list.length() - 1, AdminTestServer.get("/system/webadaptors").getJSONArray("webAdaptors").length());
	}

	@Test
	public void webAdaptorConfigHoldsSharedKey() {
		// The config holds a generated shared key longer than 20 characters that stays the same
		// across reads until an update replaces it.
		String key = AdminTestServer.get("/system/webadaptors/config").getString("sharedKey");
		assertTrue(key.length() > 20);
		assertEquals(key, AdminTestServer.get("/system/webadaptors/config").getString("sharedKey"));
		ok(AdminTestServer.post("/system/webadaptors/config/update", "webAdaptorsConfig", "{\"sharedKey\":\"k2\",\"maxConnections\":5}"));
		assertEquals("k2", AdminTestServer.get("/system/webadaptors/config").getString("sharedKey"));
		// Malformed JSON for the config update is refused.
		error(0, AdminTestServer.post("/system/webadaptors/config/update", "webAdaptorsConfig", "[1"));
	}

	@Test
	public void localWebAdaptor() {
		ok(AdminTestServer.post("/local/registerWebAdaptor", "webAdaptorURL", "http://local.example.com/arcgis",
				"machineName", "local", "machineIP", "10.0.0.6", "httpPort", "80", "httpsPort", "443"));
		JSONArray list = AdminTestServer.get("/system/webadaptors").getJSONArray("webAdaptors");
		String id = list.getJSONObject(list.length() - 1).getString("id");
		// The /local edit takes the id as a form field instead of in the path.
		ok(AdminTestServer.post("/local/editWebAdaptor", "id", id, "machineName", "renamed", "httpPort", "80", "httpsPort", "443"));
		assertEquals("renamed", AdminTestServer.get("/system/webadaptors/" + id).getString("machineName"));
		ok(AdminTestServer.post("/local/unregisterWebAdaptor", "id", id));
		error(404, AdminTestServer.post("/local/unregisterWebAdaptor", "id", id));
		error(404, AdminTestServer.post("/local/editWebAdaptor", "id", id, "machineName", "x"));
	}

	@Test
	public void localSettingsReplaceStoredAndRefuseBadJson() {
		ok(AdminTestServer.post("/local/updateDataBaseAdminAccount", "username", "dbadmin", "password", "secret99"));
		// The db admin password is stored encrypted and decrypts to the posted value.
		String password = stored("dbAdminAccount").getString("password");
		assertNotEquals("secret99", password);
		assertEquals("secret99", KeyUtil.decryptKey(password));
		ok(AdminTestServer.post("/local/updateIndexConfig", "indexerConfig", "{\"port\":7199}"));
		assertEquals(7199, stored("indexer").getInt("port"));
		ok(AdminTestServer.post("/local/updateLicenseManager", "licenseManagerInfo", "{\"hostname\":\"lm\"}"));
		// A second license manager update replaces the first instead of merging with it.
		ok(AdminTestServer.post("/local/updateLicenseManager", "licenseManagerInfo", "{\"hostname\":\"lm2\"}"));
		assertEquals("{\"hostname\":\"lm2\"}", new SystemManager().getLicenseManagerInfo().toJSON().toString());
		ok(AdminTestServer.post("/local/updateSystemProperties", "properties", "{\"localHttpPort\":7443}"));
		assertEquals(7443, new SystemManager().getSystemProperties().optInt("localHttpPort", 0));
		// Bad JSON is refused for each setting and leaves the earlier stored values in place, as
		// the last check shows.
		error(0, AdminTestServer.post("/local/updateIndexConfig", "indexerConfig", "{port"));
		error(0, AdminTestServer.post("/local/updateLicenseManager", "licenseManagerInfo", "nope"));
		error(0, AdminTestServer.post("/local/updateSystemProperties", "properties", "{"));
		assertEquals(7443, new SystemManager().getSystemProperties().optInt("localHttpPort", 0));
	}

	@Test
	public void entitlementsAreEmptyUntilPut() {
		SystemManager manager = new SystemManager();
		// An app with nothing stored returns an empty list rather than null; after a put, the same
		// element comes back.
		assertEquals(0, manager.getEntitlements("app").getEntitlements().size());
		manager.putEntitlements("app", java.util.Arrays.asList(new JSONObject().put("n", 1)));
		assertEquals(1, ((JSONObject) manager.getEntitlements("app").getEntitlements().get(0)).getInt("n"));
	}

	@Test
	public void noSiteRefusesEverything() {
		AdminTestServer.deleteSite();
		try {
			error(0, AdminTestServer.get("/system/directories/index"));
			error(0, AdminTestServer.post("/system/webadaptors/register", "webAdaptorURL", "http://w.example.com/p"));
			error(0, AdminTestServer.post("/system/webadaptors/config/update", "webAdaptorsConfig", "{}"));
			error(0, AdminTestServer.post("/local/updateSystemProperties", "properties", "{}"));
			// Without a site, SystemManager returns null for the system properties.
			assertEquals(null, new SystemManager().getSystemProperties());
		} finally {
			AdminTestServer.createSite();
		}
	}
}
