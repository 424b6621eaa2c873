/*
 * Checks how the admin web app answers when there is no site, both over HTTP and through an
 * anonymous AdminBaseResource used only for its validation helpers. The class deletes any site
 * first, so the root and other calls give error answers, and the tests check the format of those
 * answers. The last test pauses the context through TomcatController and times how long a request
 * is held.
 */
package com.esri.arcgis.portal.admin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminTestServer;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.HttpException;

import java.lang.reflect.Field;

import org.apache.catalina.Context;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's start and the response rules of AdminBaseResource. */
public class AdminWebTest {

	/**
	 * Only the breadcrumbs method has to be supplied; the empty override lets the helpers be
	 * called directly.
	 */
	private static final AdminBaseResource RESOURCE = new AdminBaseResource() {
		@Override
		public void buildResourceBreadcrumbs() {
		}
	};

	@BeforeClass
	public static void noSite() {
		AdminTestServer.deleteSite();
	}

	@Test
	public void rootAnswersJsonWithFJsonAndHtmlWithout() {
		JSONObject json = AdminTestServer.get("/");
		assertEquals("error", json.getString("status")); // no site yet
		// pjson gives the same answer pretty-printed with a two-space indent.
		assertTrue(AdminTestServer.fetch("/?f=pjson").contains("\n  \"status\": \"error\""));
		String html = AdminTestServer.fetch("/");
		assertTrue(html, html.startsWith("<!DOCTYPE html>"));
		// Without f, the JSON is HTML-escaped inside a pre block of an HTML page.
		assertTrue(html, html.contains("<pre>") && html.contains("&quot;status&quot;: &quot;error&quot;"));
	}

	@Test
	public void exceptionIsAnsweredAsErrorJson() {
		JSONObject json = AdminTestServer.get("/system/directories"); // asserts the site, which does not exist
		assertEquals("error", json.getString("status"));
		// The missing-site failure comes back as JSON with code 500 and at least one message.
		assertEquals(500, json.getInt("code"));
		assertTrue(json.getJSONArray("messages").length() > 0);
		json = AdminTestServer.post("/createNewSite", "username", "ad min", "password", "admin1234");
		assertEquals("error", json.getString("status"));
	}

	@Test
	public void sanitizeStripsMarkupAndKeepsJson() {
		String text = RESOURCE.sanitize("<script>alert(1)</script><b>bold</b>");
		assertFalse(text, text.contains("<"));
		String json = "{\"type\":\"BUILTIN\",\"properties\":{\"a\":[1,\"b c\"]}}";
		// Tags are removed, but JSON made only of plain values passes through unchanged.
		assertEquals(json, RESOURCE.sanitize(json));
	}

	@Test
	public void alphaNumericAndIntegerRules() throws Exception {
		RESOURCE.assertAlphaNumericStrings("admin1234", "username");
		// null, empty, spaces, markup and underscores are all refused with SiteCreationException.
		for (String bad : new String[] { null, "", "ad min", "a<b", "x_y" }) {
			try {
				RESOURCE.assertAlphaNumericStrings(bad, "username");
				fail(bad);
			} catch (SiteCreationException expected) {
			}
		}
		// Blank text gives the default, digits are parsed, and any other text throws HTTP 400
		// naming the parameter.
		assertEquals(7, AdminMacros.getValidInteger(" ", "pageSize", 7));
		assertEquals(12, AdminMacros.getValidInteger("12", "pageSize", 7));
		try {
			AdminMacros.getValidInteger("ten", "pageSize", 7);
			fail();
		} catch (HttpException e) {
			assertTrue(e.getMessage().contains("pageSize"));
			assertEquals(400, e.getErrorCode());
		}
	}

	@Test
	public void requestDuringReloadIsHeldAndAnswered() throws Exception {
		AdminTestServer.get("/");
		// Reads the private static context by reflection to watch its paused flag.
		Field field = TomcatController.class.getDeclaredField("context");
		field.setAccessible(true);
		Context context = (Context) field.get(null);
		// The loop waits up to 10 seconds for the context to report paused before the timed
		// request.
		new TomcatController().stopServerAynchronously(50);
		long deadline = System.currentTimeMillis() + 10000;
		while (!context.getPaused() && System.currentTimeMillis() < deadline) {
			Thread.sleep(1);
		}
		assertTrue("the context did not reload", context.getPaused());
		long start = System.currentTimeMillis();
		assertEquals("error", AdminTestServer.get("/").getString("status"));
		// Tomcat holds a request to a paused (reloading) context for a second, then maps it again.
		assertTrue(System.currentTimeMillis() - start >= 900);
		// After the reload, a further request is still answered with error JSON.
		assertEquals("error", AdminTestServer.get("/").getString("status"));
	}
}
