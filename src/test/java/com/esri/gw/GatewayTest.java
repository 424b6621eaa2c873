package com.esri.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.AdminTestServer;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.pro.GWProConfigPortalInitializer;
import com.hazelcast.core.Hazelcast;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The portal plug-ins as the gateway stand-in (/gw/*) joins them, behind the licence check (no licence ships). */
public class GatewayTest {

    @BeforeClass
    public static void fastHazelcast() {
        // These properties have to be in place before any Hazelcast instance starts, because an
        // instance reads them when it starts up, and a site can start one.
        System.setProperty("hazelcast.wait.seconds.before.join", "0");
        System.setProperty("hazelcast.phone.home.enabled", "false");
        System.setProperty("hazelcast.logging.type", "none");
    }

    @AfterClass
    public static void stopHazelcast() {
        // Stops every Hazelcast instance in this JVM, including those the distributed hash
        // started, so no member outlives the class.
        Hazelcast.shutdownAll();
    }

    /**
     * Appends f=json with "&" or "?" depending on whether the path already has a query, e.g.
     * "/license?role=x" becomes "/license?role=x&f=json". On an error status such as the servlet's
     * 404, openStream throws an IOException, so the test fails rather than parsing an error page.
     */
    private static JSONObject gw(String pathAndQuery) throws Exception {
        URL url = new URL("http://localhost:" + AdminTestServer.port() + "/gw" + pathAndQuery
                + (pathAndQuery.contains("?") ? "&" : "?") + "f=json");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void environmentFromHostThenSiteThenWebAdaptor() throws Exception {
        // Deleting the site first means the host-derived values are read without depending on what
        // earlier tests left behind.
        AdminTestServer.deleteSite();
        String local = IPUtil.getFQLocalHost();
        JSONObject env = gw("/environment");
        assertEquals(local, env.getString("hostname"));
        assertEquals(7080, env.getInt("httpPort"));
        assertEquals(7080, env.getInt("localHttpPort"));
        assertEquals(7443, env.getInt("localHttpsPort"));
        // Only the prefix is checked, so portalHostname may carry more after the local name.
        assertTrue(env.getString("portalHostname").startsWith(local));
        assertTrue(env.isNull("gatewayUrl"));

        AdminTestServer.createSite();
        env = gw("/environment");
        assertEquals(local, env.getString("hostname"));
        assertFalse(env.isNull("gatewayUrl"));

        // After an adaptor is registered through the admin API, its machine name and its 8080/8443
        // ports replace the host values, and portalHostname ends with the last path segment of
        // webAdaptorURL.
        AdminTestServer.post("/system/webadaptors/register", "webAdaptorURL", "http://wa.example.com:8080/arcgis",
                "machineName", "wa.example.com", "machineIP", "10.0.0.9", "httpPort", "8080", "httpsPort", "8443");
        env = gw("/environment");
        assertEquals("wa.example.com", env.getString("hostname"));
        assertEquals(8080, env.getInt("httpPort"));
        assertEquals(8443, env.getInt("httpsPort"));
        assertTrue(env.getString("portalHostname").endsWith("arcgis"));
    }

    @Test
    public void licenseUnlicensedLetsOnlyTheAccountAdminIn() throws Exception {
        AdminTestServer.createSite();
        // On the servlet side these parameters become a GWUser. Although the licence is invalid,
        // an account_admin may still log in, but may not create new accounts.
        JSONObject admin = gw("/license?role=account_admin&level=LEVEL2&fullName=Ann&email=ann@example.com");
        assertFalse(admin.getBoolean("licenseValid"));
        assertFalse(admin.getBoolean("licenseLevel1Only"));
        assertTrue(admin.getBoolean("canAccountLogin"));
        assertFalse(admin.getBoolean("canCreateNewAccount"));

        // An account_user is refused login, account creation and the change from LEVEL2 to LEVEL1.
        JSONObject user = gw("/license?role=account_user&level=LEVEL2&toLevel=LEVEL1");
        assertFalse(user.getBoolean("canAccountLogin"));
        assertFalse(user.getBoolean("canCreateNewAccount"));
        assertFalse(user.getBoolean("canChangeUserLevel"));

        // getLicenseManagerInfo reflects what the site's system manager holds: it is null until
        // updateLicenseManagerLocal stores an info, after which a new PortalLicenseManager reports
        // its hostname.
        assertNull(new PortalLicenseManager().getLicenseManagerInfo());
        SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(
                LicenseManagerInfo.fromJSONString("{\"hostname\":\"lm.example.com\"}"));
        assertEquals("lm.example.com", new PortalLicenseManager().getLicenseManagerInfo().getString("hostname"));
    }

    @Test
    public void licenseManagerInitSchedulesTheEntitlementsTaskOnlyWhenEnabled() throws Exception {
        // executor is private, so reflection reads it to count queued tasks. init queues one
        // entitlements task by default and none when the flag was turned off before init ran.
        Field field = PortalLicenseManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        PortalLicenseManager enabled = new PortalLicenseManager();
        enabled.init();
        assertEquals(1, ((ScheduledThreadPoolExecutor) field.get(enabled)).getQueue().size());
        PortalLicenseManager disabled = new PortalLicenseManager();
        disabled.setEntitlementsSchedulerEnabled(false);
        disabled.init();
        assertEquals(0, ((ScheduledThreadPoolExecutor) field.get(disabled)).getQueue().size());
    }

    @Test
    public void clearCacheAnswersFailureAndLogsOnlyWhenTheRequestIsBad() throws Exception {
        AdminTestServer.deleteSite();
        // The list is copy-on-write because the handler is called from the server's request
        // threads while the test thread reads it.
        List<LogRecord> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Only records whose raw message starts with UNABLE_TO_CLEAR_CACHE are counted, so
                // other warnings under com.esri.gw do not change the counts.
                if (r.getMessage().startsWith("UNABLE_TO_CLEAR_CACHE"))
                    warnings.add(r);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Records from loggers below com.esri.gw in the name hierarchy reach this handler. The
        // finally block detaches it so later tests log nothing into this list.
        Logger.getLogger("com.esri.gw").addHandler(handler);
        try {
            // The request fails, but nothing is logged: an empty request is not treated as a bad
            // one.
            assertFalse(gw("/clearCache").getBoolean("success")); // no options: nothing to clear
            assertTrue(warnings.isEmpty());

            PortalCacheManager manager = new PortalCacheManager();
            // Called directly, bypassing the servlet: each bad request adds exactly one warning,
            // which the running count of 1 and then 2 checks.
            assertFalse(clear(manager, "{not json", GWFormat.json).getBoolean("success"));
            assertEquals(1, warnings.size());
            assertFalse(clear(manager, null, GWFormat.html).getBoolean("success")); // the gateway answers JSON only
            assertEquals(2, warnings.size());
        } finally {
            Logger.getLogger("com.esri.gw").removeHandler(handler);
        }
    }

    /** clearCache on a request whose every parameter is the given options. */
    private static JSONObject clear(PortalCacheManager manager, String options, GWFormat format) {
        // The request proxy returns the options for every getParameter name and null for
        // everything else. Each getWriter call gets a new PrintWriter over the same StringWriter,
        // and PrintWriter(Writer) adds no buffer, so the output is there without a flush. If
        // clearCache called a response method that returns a primitive, the null from the proxy
        // would throw.
        StringWriter out = new StringWriter();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(GatewayTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter") ? options : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(GatewayTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
        manager.clearCache(request, response, new GWRequest(format));
        return new JSONObject(out.toString());
    }

    @Test
    public void distributedHashKeepsNothingWithoutSiteAndSharesValuesOnASite() throws Exception {
        AdminTestServer.deleteSite();
        // Without a site nothing is kept: get after set gives null, yet incr still returns 3, as
        // if it counted up from the default 0.
        MemoryCache none = new PortalDistributedHashImpl("gw-test");
        none.set("k", "v");
        assertNull(none.get("k"));
        assertEquals(3, none.incr("n", 3, 0, 60));

        AdminTestServer.createSite();
        MemoryCache cache = new PortalDistributedHashImpl("gw-test");
        // The three-argument set takes the expiry before the value.
        cache.set("k", "v");
        cache.set("t", 60, "w");
        assertEquals("v", cache.get("k"));
        // Because a second instance under the same name sees the entry, what is shared is decided
        // by the name, not by the instance.
        assertEquals("w", new PortalDistributedHashImpl("gw-test").get("t")); // the same member, reused
        // A missing key starts at the default 0: 0+5 gives 5, and then 5+2 gives 7.
        assertEquals(5, cache.incr("n", 5, 0, 60));
        assertEquals(7, cache.incr("n", 2, 0, 60));
        cache.set("s", "x");
        cache.incr("s", 1, 0, 60); // a value that is no number: the key is unlocked once, and nothing is thrown
        for (int round = 0; round < 10; round++) { // concurrent increments of a new key lose none
            String key = "c" + round;
            // The barrier releases all eight threads together, so their first increments race on a
            // key that does not exist yet. The final incr by 0 reads the total, which must be 8 in
            // each of the ten rounds.
            CyclicBarrier start = new CyclicBarrier(8);
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Thread thread = new Thread(() -> {
                    try {
                        start.await();
                    } catch (Exception e) {
                        // The Runnable cannot throw checked exceptions, so a broken barrier is
                        // rethrown unchecked. That ends only its own thread, and the missing
                        // increment then shows up as a wrong count.
                        throw new IllegalStateException(e);
                    }
                    cache.incr(key, 1, 0, 60);
                });
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads) {
                // join waits for all eight threads, so the read below sees every increment.
                thread.join();
            }
            assertEquals(8, cache.incr(key, 0, 0, 60));
        }
        cache.delete("k");
        assertNull(cache.get("k"));
        // clear empties the whole map, including the counter n and the entry t that was set with
        // an expiry.
        cache.clear();
        assertNull(cache.get("n"));
        assertNull(cache.get("t"));
    }

    @Test
    public void proConfigNeedsTheLicenseManagerAndKeysNoLicenseShips() {
        // Before a licence manager is set and init runs, both key lookups throw a RuntimeException
        // without a cause. Afterwards they still throw, but with a cause attached, meaning the
        // failure now comes from a lower call, since no licence is present.
        GWProConfigPortalInitializer initializer = new GWProConfigPortalInitializer();
        assertNull(assertThrows(RuntimeException.class, initializer::getProAppSigner).getCause());
        assertNull(assertThrows(RuntimeException.class, () -> initializer.getCustomerServiceSignatureVerifier("x")).getCause());

        initializer.setLicenseManager(new PortalLicenseManager());
        initializer.init();
        assertNotNull(assertThrows(RuntimeException.class, initializer::getProAppSigner).getCause());
        assertNotNull(assertThrows(RuntimeException.class,
                () -> initializer.getCustomerServiceSignatureVerifier("unknown-provider")).getCause());
    }
}
