/*
 * Runs the admin web app in-process for tests and talks to it over HTTP. port() starts the server
 * lazily and only once: it points portal.home at a new temp directory, asks for port 0, and caches
 * the port the start call returns. Every request goes through send, which calls port() first, so
 * the first request of any test starts the server. get and post add f=json and parse the reply,
 * while fetch returns the raw body; createSite and deleteSite use post to put the server into a
 * known site state.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.util.TomcatController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts the admin API once per JVM on a free port with a fresh portal home, and calls it. */
public final class AdminTestServer {

	/**
	 * Zero means not started; port() sets it once and it is kept for the life of the JVM.
	 */
	private static int port;

	private AdminTestServer() {
	}

	/**
	 * Synchronized so two concurrent first callers cannot both start the server.
	 */
	public static synchronized int port() {
		if (port == 0) {
			try {
				// This must be set before the start call so the server reads a fresh home.
				System.setProperty("portal.home", Files.createTempDirectory("portal-home").toString());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Port 0 leaves the choice of port to the start call, whose return value is the real
			// port.
			System.setProperty("portal.http.port", "0");
			port = TomcatController.start();
		}
		return port;
	}

	/** GET /admin + pathAndQuery as given (no f added); the body as text. */
	public static String fetch(String pathAndQuery) {
		return send(pathAndQuery, null);
	}

	public static JSONObject get(String pathAndQuery) {
		// Adds f=json after ? or & depending on whether a query is already there: "/x?a=1" becomes
		// "/x?a=1&f=json" and "/x" becomes "/x?f=json".
		return json(send(pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "f=json", null));
	}

	public static JSONObject post(String path, String... nameValuePairs) {
		StringBuilder form = new StringBuilder("f=json");
		// Reads the varargs two at a time, so a trailing name without a value is dropped; f=json
		// always comes first.
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			form.append('&').append(URLEncoder.encode(nameValuePairs[i], StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(nameValuePairs[i + 1], StandardCharsets.UTF_8));
		}
		return json(send(path, form.toString()));
	}

	/** Deletes any site, then creates one with user admin/admin1234 over a fresh content folder. */
	public static void createSite() {
		// Deleting first lets this run whether or not a site exists.
		deleteSite();
		String contentDir;
		try {
			contentDir = Files.createTempDirectory("portal-content").toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		JSONObject result = post("/createNewSite", "username", "admin", "password", "admin1234",
				"fullname", "Site Admin", "email", "admin@example.com", "description", "admin",
				"securityQuestionIdx", "1", "securityQuestionAns", "answer", "contentDir", contentDir);
		if (!"success".equals(result.optString("status"))) {
			throw new AssertionError("createNewSite failed: " + result);
		}
	}

	/** Deletes the site if there is one (an error answer for no site is ignored). */
	public static void deleteSite() {
		post("/deleteSite");
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (RuntimeException e) {
			throw new AssertionError("not JSON: " + text, e);
		}
	}

	private static String send(String path, String form) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port() + "/admin" + path).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(60000);
			// A null form means GET; any form, even only f=json, turns the request into a POST.
			if (form != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = con.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Answers with status 400 or above are read from the error stream so error JSON still
			// reaches the caller; a null stream gives an empty string.
			InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				try (in) {
					in.transferTo(buf);
				}
			}
			return buf.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("request failed: " + path, e);
		}
	}
}
