/*
 * Works out where this on-premises portal can be reached (hostname, HTTP and HTTPS ports, and the
 * host-plus-context strings used to build proxy URLs) and exposes these together with site facts
 * such as the default role and level, the gateway URL and keystore paths. init() is the only
 * method that fills the hostname fields: it installs the trust manager on HttpUtil, reads the
 * security config and the local ports when the site is initialized, then picks one URL source in
 * this order: the system properties, the first registered web adaptor, or the machine's fully
 * qualified local name. Until init() has run, the hostname and proxy getters return null or
 * null-based strings. getLocalHostname and getGatewayURL read lazily and cache what they find. All
 * literal strings come from static tables decoded once when the class loads.
 */
package com.esri.gw;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * This class is used by the gateway in order to get information about this ArcGIS portal installation,
 * as well as other environment facts about this installation.
 */
public class PortalEnvironment implements GWEnvironment {

    /**
     * Public ports, 80 and 443 until a configure method sets them. A configure method can set one
     * and leave the other at its earlier value.
     */
    private int httpPort = 80;
    private int httpsPort = 443;

    /**
     * Host plus optional non-default HTTP port plus context name. Set only by a configure method
     * and read by getProxyServerBaseUrl.
     */
    private String portalHostname;
    /**
     * Same shape as portalHostname but built with the HTTPS port. Read by
     * getProxyServerBaseHttpsUrl.
     */
    private String httpsHostname;
    private String hostname;
    protected boolean serviceDirectoryDisabled;
    /**
     * Cache for getLocalHostname. It is filled only when the system properties supply a value, so
     * the IPUtil fallback is looked up again on every call.
     */
    protected String portalLocalHostname;
    /**
     * Cache for getGatewayURL. A null or empty value makes the next call read the system
     * properties again.
     */
    private String gatewayUrl;

    private String marketplaceHostname;


    /**
     * Local ports, 7080 and 7443 by default. init() replaces them from the system properties when
     * the site is initialized.
     */
    private int localHttpPort = DEFAULT_LOCAL_HTTP_PORT;
    private int localHttpsPort = DEFAULT_LOCAL_HTTPS_PORT;

    private GWTrustManager trustManager;

    private GWUserRole defaultRole;
    private GWUserLevel defaultLevel;

    public PortalEnvironment() {
        int license = PortalLicenseManager.k;
        if (license != 0)
            GWSecurityRequestHandlerPortalImpl.s = !GWSecurityRequestHandlerPortalImpl.s;
    }

    /**
     * Any failure below is wrapped in a RuntimeException, so a caller either gets a fully
     * configured environment or an unchecked exception.
     */
    @Override
    public void init() {
        try {
            HttpUtil.setTrustManager(trustManager);

            // On an uninitialized site the role, level and port reads are skipped and control
            // falls through to configureFromLocalHostname.
            if (SiteManager.getInstance().isSiteInitialized()) {

                // obtain the default role and level
                SiteSecurityManager securityManager = SiteManager.getInstance().getSiteSecurityManager();
                if (securityManager != null) {
                    try {
                        JSONObject jsonObject = securityManager.getSecurityConfig().getProperties();
                        // Missing keys keep their defaults: false for the flag, and an empty
                        // string for the role and level, which leaves those fields unchanged.
                        this.serviceDirectoryDisabled = jsonObject.optBoolean(STRINGS[18], false);

                        String defRole = jsonObject.optString(STRINGS[19], "");
                        try {
                            if (defRole.length() > 0)
                                this.defaultRole = GWUserRole.fromString(defRole);
                        } catch (Exception e) {
                            throw e;
                        }

                        // get the default user type
                        defRole = jsonObject.optString(STRINGS[14], "");
                        // Reuses defRole for the user level string. Parse failures are rethrown
                        // and end up wrapped by the enclosing catch.
                        try {
                            if (defRole.length() > 0)
                                this.defaultLevel = GWUserLevel.fromString(defRole);
                        } catch (Exception e) {
                            throw e;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // obtain the local ports and configure the portal urls
                SystemManager systemManager = SiteManager.getInstance().getSystemManager();
                SystemProperties props = systemManager.getSystemProperties();
                try {
                    // With null properties the local ports keep 7080 and 7443.
                    if (props != null) {
                        this.localHttpPort = props.optInt(STRINGS[13], DEFAULT_LOCAL_HTTP_PORT);
                        this.localHttpsPort = props.optInt(STRINGS[15], DEFAULT_LOCAL_HTTPS_PORT);
                    }
                } catch (Exception e) {
                    throw e;
                }
                try {
                    // A return after a successful configure call skips the local hostname
                    // fallback. Reaching the line after this block therefore means neither source
                    // was used.
                    if (props != null && props.has(STRINGS[16])) {
                        String webContextUrl = props.getString(STRINGS[17]);
                        configureFromWebContextUrl(webContextUrl);
                        return;
                    } else {
                        // Only the first adaptor is used. An empty array falls through to
                        // configureFromLocalHostname.
                        WebAdaptor[] adaptors = systemManager.getAllWebAdaptors();
                        if (adaptors.length > 0) {
                            configureFromWebAdaptor(adaptors[0]);
                            return;
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
            configureFromLocalHostname();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Retrieves the local hostname of the portal.
     */
    public String getLocalHostname() {
        // The first non-null value read from the properties is returned on every later call
        // without reading the properties again.
        try {
            if (portalLocalHostname != null) {
                return portalLocalHostname;
            }
            SystemManager systemManager = SiteManager.getInstance().getSystemManager();
            SystemProperties props = systemManager.getSystemProperties();
            try {
                if (props != null && props.has(STRINGS[11])) {
                    portalLocalHostname = props.getString(STRINGS[12]);
                    return portalLocalHostname;
                }
            } catch (Exception e) {
                throw e;
            }
            // Used when the property is absent. This value is not stored in portalLocalHostname.
            return IPUtil.getFQLocalHost();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The ArcGIS server hostname.
     */
    @Override
    public String getHostname() {
        return hostname;
    }

    /**
     * The fully qualified url of the portal WebApp, without the protocol.
     */
    public String getPortalHostname() {
        return portalHostname;
    }

    /**
     * Delegates each call to the site manager, so the key is not cached here.
     */
    public String getId() {
        return SiteManager.getInstance().getSiteKey();
    }

    /**
     * Gets the marketplace hostname.
     */
    public String getMarketplaceHostname() {
        return this.marketplaceHostname;
    }

    /**
     * Sets the marketplace hostname.
     */
    public void setMarketplaceHostname(String marketplaceHostname) {
        this.marketplaceHostname = marketplaceHostname;
    }

    /**
     * The local port number for http requests.
     */
    public int getLocalHTTPPort() {
        return localHttpPort;
    }

    /**
     * The local port number for https requests.
     */
    public int getLocalHTTPSPort() {
        return localHttpsPort;
    }

    /**
     * The path to the local proxy.
     */
    @Override
    public String getProxyServerBaseUrl() {
        // Built from portalHostname, so it depends on init() having run.
        return STRINGS[24] + portalHostname + STRINGS[23];
    }

    /**
     * The path to the local https proxy.
     */
    @Override
    public String getProxyServerBaseHttpsUrl() {
        return STRINGS[3] + httpsHostname + STRINGS[2];
    }

    /**
     * The HTTP port number for portal, 80 by default.
     */
    public int getHTTPPort() {
        return httpPort;
    }

    /**
     * The HTTPS port number for portal, 443 by default.
     */
    public int getHTTPSPort() {
        return httpsPort;
    }

    /**
     * The fully qualified hostname (and context name) of the server using the https protocol
     */
    public String getPortalHttpsHostname() {
        String host = getPortalHostname();
        // Looks for the local HTTP port followed by a fixed suffix. A host built from public
        // ports, such as 443, does not match and is returned unchanged.
        int index = host.indexOf(getLocalHTTPPort() + STRINGS[20]); //check whether the hostname contains the local port
        if (index != -1) {
            host = host.substring(0, host.indexOf("")) + "" + getLocalHTTPSPort() + STRINGS[21];
        }
        return host;
    }

    /**
     * Has no effect.
     */
    public void setPortalHostname(String hostname) {


    }

    /**
     * Has no effect.
     */
    public void setProxyServerBaseUrl(String proxyServerBaseUrl) {


    }


    /**
     * Has no effect.
     */
    public void setProxyServerBaseHttpsUrl(String proxyServerBaseUrlHttps) {

    }

    /**
     * Returns whether service directory is disabled or not.
     */
    public boolean isServiceDirectoryDisabled() {
        return serviceDirectoryDisabled;
    }

    /**
     * Sets whether service directory is disabled or not.
     */
    @Override
    public void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled) {
        this.serviceDirectoryDisabled = serviceDirectoryDisabled;
    }

    /**
     * Returns null, without caching, when the site is not initialized, the properties are null or
     * reading them throws. The exception is logged at debug level.
     */
    public String getGatewayURL() {
        try {
            if (gatewayUrl != null && !gatewayUrl.isEmpty())
                return gatewayUrl;

            SiteManager manager = SiteManager.getInstance();
            if (!manager.isSiteInitialized())
                return null;

            SystemProperties props = manager.getSystemManager().getSystemProperties();
            if (props == null)
                return null;

            // optString may store an empty value, and the check above then forces a fresh read on
            // the next call.
            gatewayUrl = props.optString(STRINGS[9]);
        } catch (Exception exp) { //system properties might not be initialized yet or server hasn't been registered yet
            PortalLogger.debug(exp);
            return null;
        }

        return gatewayUrl;
    }

    /**
     * Attempts to resolve portal urls from the local domain name.
     */
    private void configureFromLocalHostname() {
        try {
            hostname = IPUtil.getFQLocalHost();

            // Uses the default local ports, 7080 and 7443, rather than localHttpPort and
            // localHttpsPort, so ports read by init() do not affect this path. Both ports are
            // always appended here, even when they are defaults.
            httpPort = DEFAULT_LOCAL_HTTP_PORT;
            httpsPort = DEFAULT_LOCAL_HTTPS_PORT;
            portalHostname = hostname + "" + httpPort + "" + STRINGS[7];
            httpsHostname = hostname + "" + httpsPort + "" + STRINGS[6];
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Attempts to resolve portal urls from the webContextUrl property.
     */
    private void configureFromWebContextUrl(String webContextUrl) {
        try {
            // A malformed URL throws MalformedURLException. The catch logs it at SEVERE and
            // rethrows it as a RuntimeException, which escapes init().
            URL url = new URL(webContextUrl);
            // An explicit port sets only the matching scheme's port. For example, with the HTTPS
            // scheme and port 7443, httpsPort becomes 7443 and httpPort keeps whatever it held
            // before, 80 on a fresh instance.
            if (url.getProtocol().equalsIgnoreCase(STRINGS[4])) {
                if (url.getPort() == -1) {
                    httpsPort = 443;
                    httpPort = 80;
                } else {
                    httpsPort = url.getPort();
                }
            } else {
                if (url.getPort() == -1) {
                    httpPort = 80;
                    httpsPort = 443;
                } else {
                    httpPort = url.getPort();
                }
            }
            hostname = url.getHost();
            // When the path is empty, a fixed default path is used so that the leading character
            // can still be stripped below.
            String contextName = url.getPath();
            if (contextName == null || contextName.length() == 0) {
                contextName = STRINGS[5];
            }
            // Drops the leading slash and keeps only the first path segment. For example,
            // "/portal/home" becomes "portal/home", then indexOf('/') is 6, giving "portal".
            contextName = contextName.substring(1);
            int index = contextName.indexOf('/');
            if (index > 0) {
                contextName = contextName.substring(0, index);
            }

            //configure the relevant portal url's
            portalHostname = hostname;
            // A port is appended only when it differs from the scheme default. For example, with
            // HTTP port 8080, the value is host, then "8080", then the context name. With port 80
            // it is host followed by the context name.
            if (httpPort != 80) {
                portalHostname += "" + httpPort;
            }
            portalHostname += "" + contextName;

            httpsHostname = hostname;
            if (httpsPort != 443) {
                httpsHostname += "" + httpsPort;
            }
            httpsHostname += "" + contextName;
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Attempts to resolve portal urls from the first registered web adaptor.
     */
    private void configureFromWebAdaptor(WebAdaptor webAdaptor) {
        try {
            // Unlike configureFromWebContextUrl, an explicit port in the URL makes the other
            // scheme's port come from the adaptor's own settings, so both ports are set.
            URL url = new URL(webAdaptor.getURL());
            if (url.getProtocol().equalsIgnoreCase(STRINGS[22])) {
                if (url.getPort() == -1) {
                    httpsPort = 443;
                    httpPort = 80;
                } else {
                    httpsPort = url.getPort();
                    httpPort = webAdaptor.getHttpPort();
                }
            } else {
                if (url.getPort() == -1) {
                    httpPort = 80;
                    httpsPort = 443;
                } else {
                    httpPort = url.getPort();
                    httpsPort = webAdaptor.getHttpsPort();
                }
            }
            hostname = url.getHost();
            // Assumes a non-empty path. A URL with no path makes substring(1) throw, and that
            // error is logged and rethrown by the catch below.
            String contextName = url.getPath().substring(1);
            int index = contextName.indexOf('/');
            if (index > 0) {
                contextName = contextName.substring(0, index);
            }

            //configure the relevant portal url's
            portalHostname = hostname;
            if (httpPort != 80) {
                portalHostname += "" + httpPort;
            }
            portalHostname += "" + contextName;

            httpsHostname = hostname;
            if (httpsPort != 443) {
                httpsHostname += "" + httpsPort;
            }
            httpsHostname += "" + contextName;
        } catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads any system property on demand, without caching. It returns null when the site is not
     * initialized, when there are no properties, or when the read throws.
     */
    public String getSystemProperty(String propName) {
        try {
            SiteManager manager = SiteManager.getInstance();
            if (!manager.isSiteInitialized())
                return null;
            SystemProperties props = manager.getSystemManager().getSystemProperties();
            return (props != null) ? props.optString(propName) : null;
        } catch (Exception exp) { //system properties might not be initialized yet or server hasn't been registered yet
            return null;
        }
    }

    public String getVersion() {
        return AdminProperties.get(STRINGS[0]);
    }

    /**
     * Joins the SSL directory from PathFinder and the keystore file name from SSLManager with the
     * platform separator.
     */
    public String getKeyStorePath() {
        return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
    }

    public String getKeyStorePassword() {
        return STRINGS[8];
    }

    public String getSAMLCertAlias() {
        return STRINGS[10];
    }

    public GWTrustManager getTrustManager() {
        return trustManager;
    }

    public void setTrustManager(GWTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public GWUserRole getDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(GWUserRole defaultRole) {
        this.defaultRole = defaultRole;
    }

    public GWUserLevel getDefaultLevel() {
        return defaultLevel;
    }

    public void setDefaultLevel(GWUserLevel defaultLevel) {
        this.defaultLevel = defaultLevel;
    }

    public String getDefaultAccountId() {
        return STRINGS[1];
    }

    /**
     * Returns a fixed-size list backed by the static array, so add and remove throw
     * UnsupportedOperationException.
     */
    public List<String> getExcludedSystemUsers() {
        return Arrays.asList(EXCLUDED_SYSTEM_USERS);
    }

    public GWPortalType getPortalType() {
        return GWPortalType.ONPREMISES;
    }

    public static final String DEFAULT_CONTEXT_NAME = "";

    /**
     * Defaults for the local ports, used both by init() and by configureFromLocalHostname.
     */
    private static final int DEFAULT_LOCAL_HTTP_PORT = 7080;
    private static final int DEFAULT_LOCAL_HTTPS_PORT = 7443;

    // string constants are stored XOR-encoded and decoded when the class is loaded
    private static final String UNUSED_STRING = decode("");

    /**
     * Indexed directly by the methods above. Reordering or removing an entry changes which value
     * each method reads.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private static final String[] EXCLUDED_SYSTEM_USERS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    /**
     * XORs each character with a key that repeats every five positions. Because XOR undoes itself,
     * applying the same function twice returns the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends only on index % 5. For example, index 7 gives 7 % 5 = 2, so the key
            // is 6. Index 10 wraps around to the first key, 25.
            switch (index % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned so that equal decoded constants share one String instance.
        return new String(chars).intern();
    }

}
