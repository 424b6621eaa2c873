// Stand-in for the gateway program (the portal's sharing API) that hosts the portal plug-ins; see the class comment.
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.pro.GWProConfigPortalInitializer;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the gateway program (the portal's sharing API) as far as it hosts the portal plug-ins: it wires
 * them as the gateway does, answers the cache-clear request (/clearCache) and shows what it reads from the
 * environment (/environment) and the license manager (/license, for a user given by the parameters
 * role, level, toLevel, fullName, email).
 */
public class GatewayServlet extends HttpServlet {

    private final PortalEnvironment environment = new PortalEnvironment();
    private final PortalLicenseManager licenseManager = new PortalLicenseManager();
    private final PortalCacheManager cacheManager = new PortalCacheManager();
    private final GWProConfigPortalInitializer proConfigInitializer = new GWProConfigPortalInitializer();
    private PortalDistributedHashImpl cache;

    @Override
    public void init() {
        GWTrustManager trustManager = new GWTrustManager();
        GWContent content = new GWContent();
        environment.setTrustManager(trustManager);
        licenseManager.setDatabase(new GWDatabase());
        licenseManager.setContent(content);
        cacheManager.setEnvironment(environment);
        cacheManager.setGwInfo(new GWInfo());
        cacheManager.setAccounts(new GWAccounts());
        cacheManager.setContent(content);
        cacheManager.setTrustManager(trustManager);
        cacheManager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
        cacheManager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
        proConfigInitializer.setLicenseManager(licenseManager);
        environment.init();
        licenseManager.init();
        proConfigInitializer.init();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String path = String.valueOf(req.getPathInfo());
        if (path.equals("/clearCache")) {
            synchronized (this) { // the distributed cache starts Hazelcast: only once a site exists and it is asked for
                if (cache == null && SiteManager.getInstance().isSiteInitialized())
                    cacheManager.setCache(cache = new PortalDistributedHashImpl("gateway"));
            }
            GWFormat format = "json".equals(req.getParameter("f")) ? GWFormat.json : GWFormat.html;
            cacheManager.clearCache(req, resp, new GWRequest(format));
        } else if (path.equals("/environment") && req.getMethod().equals("GET")) {
            environment.init();
            JSONObject json = new JSONObject();
            json.put("hostname", orNull(environment.getHostname()));
            json.put("portalHostname", orNull(environment.getPortalHostname()));
            json.put("localHostname", orNull(environment.getLocalHostname()));
            json.put("httpPort", environment.getHTTPPort());
            json.put("httpsPort", environment.getHTTPSPort());
            json.put("localHttpPort", environment.getLocalHTTPPort());
            json.put("localHttpsPort", environment.getLocalHTTPSPort());
            json.put("proxyServerBaseUrl", orNull(environment.getProxyServerBaseUrl()));
            json.put("proxyServerBaseHttpsUrl", orNull(environment.getProxyServerBaseHttpsUrl()));
            json.put("version", orNull(environment.getVersion()));
            json.put("gatewayUrl", orNull(environment.getGatewayURL()));
            JSONUtil.jsonObjectResponse(json, req, resp);
        } else if (path.equals("/license") && req.getMethod().equals("GET")) {
            GWUser user = new GWUser(req.getParameter("fullName"), req.getParameter("email"),
                    GWUserRole.fromString(req.getParameter("role")), GWUserLevel.fromString(req.getParameter("level")));
            JSONObject json = new JSONObject();
            json.put("licenseValid", licenseManager.isLicenseValid());
            json.put("licenseLevel1Only", licenseManager.isLicenseLevel1Only());
            json.put("canCreateNewAccount", licenseManager.canCreateNewAccount(user));
            json.put("canAccountLogin", licenseManager.canAccountLogin(user));
            json.put("canChangeUserLevel",
                    licenseManager.canChangeUserLevel(user, GWUserLevel.fromString(req.getParameter("toLevel"))));
            json.put("licenseManagerInfo", orNull(licenseManager.getLicenseManagerInfo()));
            JSONUtil.jsonObjectResponse(json, req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
