/*
 * Checks the security configuration endpoints against a site created once for the class. Each test
 * posts to a /security or /local endpoint, then reads the result back through GET /security/config
 * or directly from the config store. This compares what the API shows with what is stored. ok and
 * error look only at the status field and print the whole answer on failure. The errors test
 * deletes the site and recreates it in finally, so later tests still have one.
 */
package com.esri.arcgis.portal.admin.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminTestServer;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.local.LocalResource;
import com.esri.arcgis.portal.admin.rest.util.KeyUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The security config, identity stores, token and web server certificate configs through the running server. */
public class SecurityTest {

	/**
	 * An LDAP store config aimed at a port nothing listens on, shared by the identity store tests.
	 */
	private static final String LDAP = "{\"type\":\"LDAP\",\"url\":\"ldap://127.0.0.1:1\","
			+ "\"properties\":{\"user\":\"cn=admin\",\"password\":\"s3cret\"}}";

	@BeforeClass
	public static void site() {
		AdminTestServer.createSite();
	}

	private static void ok(JSONObject answer) {
		assertEquals(answer.toString(), "success", answer.getString("status"));
	}

	private static void error(JSONObject answer) {
		assertEquals(answer.toString(), "error", answer.getString("status"));
	}

	private static JSONObject config() {
		return AdminTestServer.get("/security/config");
	}

	@Test
	public void updateKeepsOtherProperties() {
		// The GET form of an update endpoint must not be refused; the change itself is made by the
		// POST.
		assertNotEquals("error", AdminTestServer.get("/security/config/update").optString("status"));
		ok(AdminTestServer.post("/security/config/update", "securityConfig", "{\"a\":1,\"b\":true}"));
		// The second update sets only a; the reads below show that b from the first update is
		// kept, not replaced.
		ok(AdminTestServer.post("/local/updateSecurityConfig", "securityConfig", "{\"a\":2}"));
		JSONObject props = config().getJSONObject("properties");
		assertEquals(2, props.getInt("a"));
		assertTrue(props.getBoolean("b"));
	}

	@Test
	public void identityStoresKeptWithPasswordHidden() {
		assertNotEquals("error", AdminTestServer.get("/security/config/updateIdentityStore").optString("status"));
		ok(AdminTestServer.post("/local/updateIdentityStore", "userStoreConfig", LDAP));
		JSONObject user = config().getJSONObject("userStoreConfig");
		assertEquals("LDAP", user.getString("type"));
		// The API masks the password, while the store holds it encrypted and decryptKey must
		// return the posted value.
		assertEquals("********", user.getJSONObject("properties").getString("password"));
		String stored = ConfigStoreFactory.getConfigStore().get("securityConfig").getJSONObject("userStoreConfig")
				.getJSONObject("properties").getString("password");
		assertNotEquals("s3cret", stored);
		assertEquals("s3cret", KeyUtil.decryptKey(stored));
		// empty store configs are the built-in stores
		ok(AdminTestServer.post("/security/config/updateIdentityStore"));
		assertEquals("BUILTIN", config().getJSONObject("userStoreConfig").getString("type"));
	}

	@Test
	public void testIdentityStore() {
		assertNotEquals("error", AdminTestServer.get("/security/config/testIdentityStore").optString("status"));
		ok(AdminTestServer.post("/security/config/testIdentityStore", "userStoreConfig", "{\"type\":\"BUILTIN\"}"));
		long start = System.currentTimeMillis();
		// Timing starts here: the failed LDAP test must return in under 15 seconds, and its error
		// must name the unreachable URL.
		JSONObject answer = AdminTestServer.post("/security/config/testIdentityStore", "groupStoreConfig", LDAP);
		error(answer);
		assertTrue(answer.toString(), answer.toString().contains("ldap://127.0.0.1:1"));
		assertTrue(System.currentTimeMillis() - start < 15000);
	}

	@Test
	public void tokenAndCertificateConfigs() throws Exception {
		ok(AdminTestServer.post("/local/updateTokenConfig", "tokenConfig", "{\"expiration\":60}"));
		assertEquals(60, ConfigStoreFactory.getConfigStore().get("tokenConfig").getInt("expiration"));
		// The keystore uses the default file name in the SSL dir, whose parent may not exist yet
		// on a fresh home.
		File ks = new File(PathFinder.getSSLDir(), SSLManager.DEFAULT_KS_FILE);
		ks.getParentFile().mkdirs();
		for (String alias : new String[] { "web", "web2" }) {
			// Runs the JDK's keytool twice to add two RSA key pairs, so there are two aliases to
			// switch between; a non-zero exit fails the test.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", alias, "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// An unknown or empty alias is refused, and the null check below shows that nothing was
		// stored.
		error(AdminTestServer.post("/local/updateWebServerCertificateConfig", "keyAlias", "other"));
		error(AdminTestServer.post("/local/updateWebServerCertificateConfig", "keyAlias", ""));
		assertEquals(null, ConfigStoreFactory.getConfigStore().get("webServerCertificate"));
		ok(AdminTestServer.post("/local/updateWebServerCertificateConfig", "keyAlias", "web",
				"sslProtocols", "TLSv1.2", "cipherSuites", "TLS_AES_128_GCM_SHA256"));
		assertNotNull(ConfigStoreFactory.getConfigStore().get("webServerCertificate"));
		LocalResource.flag = true; // as a start-indexer request may leave it: every alias is still found
		try {
			ok(AdminTestServer.post("/local/updateWebServerCertificateConfig", "keyAlias", "web2"));
		} finally {
			// Reset in finally so a failed assertion does not leave the static field set for later
			// tests.
			LocalResource.flag = false;
			SiteManager.E = false;
		}
	}

	@Test
	public void errors() {
		// Malformed JSON and unknown store types must be refused with an error status.
		error(AdminTestServer.post("/security/config/update", "securityConfig", "{bad"));
		error(AdminTestServer.post("/local/updateIdentityStore", "userStoreConfig", "{\"type\":\"NOPE\"}"));
		error(AdminTestServer.post("/local/updateIdentityStore", "groupStoreConfig", "{\"type\":"));
		error(AdminTestServer.post("/local/updateTokenConfig", "tokenConfig", "[1"));
		// With no site, even reading the config must fail.
		AdminTestServer.deleteSite();
		try {
			error(config());
			error(AdminTestServer.post("/local/updateSecurityConfig", "securityConfig", "{}"));
			error(AdminTestServer.post("/security/config/testIdentityStore"));
		} finally {
			AdminTestServer.createSite();
		}
	}
}
