/*
 * Resets cached gateway state on request. clearCache accepts only JSON format, reads an options
 * parameter, parses it, takes a nested parameters object and its reset string, and chooses a
 * branch. A full reset reinitializes environment, info and trust manager, then copies hostname and
 * proxy URLs into accounts and content. A security reset re-reads a site security flag and
 * reinitializes environment, security handler, trust manager and identity store. An identity reset
 * and a memory-cache reset are lighter. Collaborators arrive through setters, and only the cache
 * is null-checked before use, so an unset collaborator throws inside the try and is reported as a
 * failure.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.gw.util.GWUtil;
import com.esri.gw.util.JSONUtil;
import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager
{
    protected GWInfo gwInfo;
    public GWAccounts accounts;
    protected GWEnvironment environment;
    protected GWContent content;
    protected GWTrustManager trustManager;
    protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
    protected GWIdentityStoreProviderImpl identityStoreProvider;
    /**
     * May stay null; the memory-cache branch checks for that and still reports success.
     */
    protected MemoryCache cache;

    public void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest)
    {
        try
        {
            // Checks the request format against the single allowed format, json; if this throws,
            // the catch below writes the failure response.
            GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), new GWFormat[] { GWFormat.json });

            String optionsParam = GWUtil.getParamIgnoreCase(PortalString9, request);

            // A missing options parameter is answered with success false and the message in
            // PortalString2, without reaching the catch.
            if (GWUtil.isEmpty(optionsParam))
            {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, PortalString2), request, response);

                return;
            }

            // If parsing or either nested lookup throws, the catch reports failure.
            JSONObject options = new JSONObject(optionsParam);
            JSONObject parameters = options.getJSONObject(PortalString7);

            String reset = parameters.getString(PortalString6);

            // Reset values compare case-insensitively, and each matching branch returns, so at
            // most one branch runs.
            if (GWUtil.isEmpty(reset) == false)
            {
                if (reset.equalsIgnoreCase(PortalString3))
                {
                    // clear all
                    environment.init();
                    gwInfo.init();
                    // These copies read from the environment after its init, so they receive the
                    // refreshed hostname and URLs; moving them above environment.init would push
                    // the previous values.
                    accounts.setPortalHostname(environment.getHostname());
                    content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());
                    content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());
                    trustManager.init();
                    JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);

                    return;

                }
                if (reset.equalsIgnoreCase(PortalString10))
                {
                    // clear security
                    boolean serviceDirectoryDisabled = SiteManager.getInstance().getSiteSecurityManager()
                            .getSecurityConfig().getProperties().optBoolean(PortalString8, false);

                    // re-initialize the environment so that it picks up the current configuration
                    environment.init();
                    environment.setServiceDirectoryDisabled(serviceDirectoryDisabled);
                    securityRequestHandler.init();
                    trustManager.init();
                    identityStoreProvider.init();

                    JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);

                    return;
                }
                if (reset.equalsIgnoreCase(PortalString0))
                {
                    // clear identity store provider
                    identityStoreProvider.init();
                    // The identity store is reinitialized before the security handler, as in the
                    // security branch.
                    securityRequestHandler.init();
                    JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);

                    return;
                }
            }

            // Reached only when reset is empty or matched none of the three values above; either
            // of two constants selects clearing the memory cache.
            if (GWUtil.isEmpty(reset) == false)
            {
                if (reset.equalsIgnoreCase(PortalString4) || reset.equalsIgnoreCase(PortalString1))
                {
                    // clear the memory cache
                    if (cache != null)
                    {
                        cache.clear();
                    }
                    JSONUtil.jsonObjectResponse(GWUtil.successJson(true, null), request, response);
                } else
                {
                    // An unrecognized reset value gives success false with no message.
                    JSONUtil.jsonObjectResponse(GWUtil.successJson(false, null), request, response);
                    return;
                }
            } else
            {
                // An empty reset value gives success false.
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, null), request, response);
            }
        } catch (Exception ex)
        {
            // The exception is logged at debug and as a warning with its localized message, then a
            // failure JSON with the message in PortalString5 is attempted.
            PortalLogger.debug(ex);

            PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { ex.getLocalizedMessage() }));
            // An IOException or ServletException while writing that failure response is only
            // logged, so those do not propagate.
            try
            {
                JSONUtil.jsonObjectResponse(GWUtil.successJson(false, PortalString5), request, response);
            } catch (IOException ioEx)
            {
                PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { ioEx.getLocalizedMessage() }));
            } catch (ServletException sEx)
            {
                PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(new Object[] { sEx.getLocalizedMessage() }));
            }
        }
    }

    public GWInfo getGwInfo()
    {
        return gwInfo;
    }

    public void setGwInfo(GWInfo gwInfo)
    {
        this.gwInfo = gwInfo;
    }

    public GWAccounts getAccounts()
    {
        return accounts;
    }

    public void setAccounts(GWAccounts accounts)
    {
        this.accounts = accounts;
    }

    public GWEnvironment getEnvironment()
    {
        return environment;
    }

    public void setEnvironment(GWEnvironment environment)
    {
        this.environment = environment;
    }

    public GWContent getContent()
    {
        return content;
    }

    public void setContent(GWContent content)
    {
        this.content = content;
    }

    public GWTrustManager getTrustManager()
    {
        return trustManager;
    }

    public void setTrustManager(GWTrustManager trustManager)
    {
        this.trustManager = trustManager;
    }

    public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler()
    {
        return securityRequestHandler;
    }

    public void setSecurityRequestHandler(GWSecurityRequestHandlerPortalImpl securityRequestHandler)
    {
        this.securityRequestHandler = securityRequestHandler;
    }

    public GWIdentityStoreProviderImpl getIdentityStoreProvider()
    {
        return identityStoreProvider;
    }

    public void setIdentityStoreProvider(GWIdentityStoreProviderImpl identityStoreProvider)
    {
        this.identityStoreProvider = identityStoreProvider;
    }

    /**
     * The cache has a setter but no getter.
     */
    public void setCache(MemoryCache cache)
    {
        this.cache = cache;
    }

    /**
     * Holds the eleven entries built below; PortalString0 to PortalString10 alias indexes 0 to 10
     * and serve in clearCache as parameter names, JSON keys and reset values.
     */
    private static final String[] PortalString;
    private static final String PortalString0;
    private static final String PortalString1;
    private static final String PortalString10;

    // Decodes the XOR-obfuscated string table.
    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        String[] s = new String[encoded.length];
        // Each entry is processed on its own, and the key depends only on a character's position
        // within that entry, cycling every five characters.
        for (int cl = 0; cl < encoded.length; cl++)
        {
            char[] chars = encoded[cl].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                // For example, index 7 takes case 7 % 5 = 2, and index 5 wraps back to case 0.
                switch (i % 5)
                {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 68;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interning makes equal strings share one instance.
            s[cl] = new String(chars).intern();
        }
        PortalString = s;
        PortalString0 = PortalString[0];
        PortalString1 = PortalString[1];
        PortalString10 = PortalString[10];
        PortalString2 = PortalString[2];
        PortalString3 = PortalString[3];
        PortalString4 = PortalString[4];
        PortalString5 = PortalString[5];
        PortalString6 = PortalString[6];
        PortalString7 = PortalString[7];
        PortalString8 = PortalString[8];
        PortalString9 = PortalString[9];
    }

    /**
     * These finals are declared after the static block yet assigned inside it, which Java permits
     * for simple assignment.
     */
    private static final String PortalString7;
    private static final String PortalString2;
    private static final String PortalString3;
    private static final String PortalString4;
    private static final String PortalString5;
    private static final String PortalString6;
    private static final String PortalString8;
    private static final String PortalString9;
}
