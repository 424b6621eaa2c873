/*
 * Tests the log settings, file cleanup and queries of the admin logger. A site is created once for
 * the class, each test gets its own temp log directory, and the @After step restores a default
 * LogConfig so one test's level or directory does not leak into the next. Each test points logging
 * at logDir, either through use or through the logEdit endpoint. It then writes through a logger
 * from LoggerFactory and checks the files in logDir or the results of LogManager.queryLocal.
 */
package com.esri.arcgis.portal.admin.core.log;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminTestServer;
import com.esri.arcgis.portal.admin.rest.log.LogResource;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogsTest {
	/**
	 * A new instance per test, shared by use, query and restoreDefaults.
	 */
	private final LogManager manager = new LogManager();
	private File logDir;

	@BeforeClass
	public static void site() {
		AdminTestServer.createSite();
	}

	@Before
	public void setUp() throws Exception {
		logDir = Files.createTempDirectory("logs").toFile();
	}

	@After
	public void restoreDefaults() {
		manager.updateLogConfigurationLocal(new LogConfig());
	}

	private static Logger logger() {
		return LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false),
				PathLocator.getDefaultStatsDir());
	}

	private String logText() throws Exception {
		StringBuilder text = new StringBuilder();
		// Joins every file in logDir, so a check finds a message whichever file holds it.
		for (File file : logDir.listFiles()) {
			text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		return text.toString();
	}

	@Test
	public void editStoresSettingsRemovesOldFilesAndRefusesBadLevel() throws Exception {
		File old = new File(logDir, "admin-2000-01-01.log");
		Files.write(old.toPath(), "{}\n".getBytes());
		// The file is six days old and the edit below sets maxLogFileAge to 5, so the edit is
		// expected to delete it.
		old.setLastModified(System.currentTimeMillis() - 6 * 86400000L);
		JSONObject result = AdminTestServer.post("/local/logEdit", "logDir", logDir.getPath(), "logLevel", "info",
				"maxLogFileAge", "5");
		assertEquals(result.toString(), "success", result.optString("status"));
		assertFalse(old.exists());

		logger().log(Level.INFO, CommonLogCode.NO_CODE, "kept");
		// At level info, an info message is written and a verbose one is not.
		logger().log(Level.VERBOSE, CommonLogCode.NO_CODE, "dropped");
		assertTrue(logText().contains("kept"));
		assertFalse(logText().contains("dropped"));

		// An unknown level name must give an error that quotes the bad value.
		result = AdminTestServer.post("/local/logEdit", "logDir", logDir.getPath(), "logLevel", "loud");
		assertEquals("error", result.optString("status"));
		assertTrue(result.toString(), result.toString().contains("loud"));
	}

	@Test
	public void cleanRemovesTheLogFiles() throws Exception {
		use(Level.WARNING);
		logger().log(Level.SEVERE, CommonLogCode.NO_CODE, "x");
		// One severe message at level warning must produce exactly one file.
		assertEquals(1, logDir.list().length);
		assertEquals("success", AdminTestServer.post("/local/logClean").optString("status"));
		assertEquals(0, logDir.list().length);
	}

	@Test
	public void queryKeepsBoundsLevelFilterNewestFirstAndPageSize() throws Exception {
		use(Level.DEBUG);
		Logger logger = logger();
		logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "e1");
		// pause returns a time strictly between the entries around it: t1 falls after e1 and
		// before w2, and t2 after s4 and before s5.
		long t1 = pause();
		logger.log(Level.WARNING, CommonLogCode.NO_CODE, "w2");
		logger.debug("d3");
		logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "s4");
		long t2 = pause();
		logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "s5");

		// Between t1 and t2 at warning or above only w2 and s4 remain, newest first; the next line
		// shows that swapped bounds give the same result.
		assertEquals("s4,w2", query(t1, t2, Level.WARNING, "{}", 10));
		assertEquals("s4,w2", query(t2, t1, Level.WARNING, "{}", 10));
		// With no start and an end of t1, only e1 is left.
		assertEquals("e1", query(null, t1, Level.DEBUG, "{}", 10));
		// A page size of 2 keeps the two newest entries.
		assertEquals("s5,s4", query(null, null, Level.DEBUG, "{}", 2));
		assertEquals("d3", query(null, null, Level.DEBUG, "{\"message\":\"d3\"}", 10));
		assertEquals("", query(null, null, Level.DEBUG, "{\"source\":\"NoSuchClass\"}", 10));
		// A source filter on this class's name matches all five entries, while an unknown class on
		// the line above matches none.
		assertEquals("s5,s4,d3,w2,e1", query(null, null, Level.DEBUG, "{\"source\":\"LogsTest\"}", 10));
	}

	@Test
	public void validatedTime() throws Exception {
		// Blank and null times mean no bound; non-numeric text throws with the parameter name in
		// the message.
		assertNull(LogResource.getValidatedTime("", "startTime"));
		assertNull(LogResource.getValidatedTime(null, "startTime"));
		assertEquals(Long.valueOf(42), LogResource.getValidatedTime("42", "startTime"));
		try {
			LogResource.getValidatedTime("yesterday", "endTime");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("endTime"));
		}
	}

	private void use(Level level) {
		LogConfig config = new LogConfig();
		config.setLogDir(logDir.getPath());
		config.setLogLevel(level);
		manager.updateLogConfigurationLocal(config);
	}

	private static long pause() throws InterruptedException {
		// Sleeping on both sides of the reading keeps the returned time apart from any log
		// timestamp, even with millisecond clocks.
		Thread.sleep(5);
		long now = System.currentTimeMillis();
		Thread.sleep(5);
		return now;
	}

	private String query(Long start, Long end, Level level, String filter, int pageSize) {
		JSONArray records = manager.queryLocal(new LogQueryRequest(start, end, level,
				new LogQueryFilter(filter, LogQueryType.PORTAL), pageSize, false)).getJSONArray("logMessages");
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < records.length(); i++) {
			String message = records.getJSONObject(i).getString("message");
			// Keeps only the last space-separated word of each message and joins them with commas,
			// so the records e1 and w2 give "e1,w2"; no records give "".
			words.append(i == 0 ? "" : ",").append(message.substring(message.lastIndexOf(' ') + 1));
		}
		return words.toString();
	}
}
