/*
 * Serves the admin pages and JSON endpoints for viewing and changing the site's security settings
 * and identity stores, under the /security/config path. GET handlers either show the current
 * SecurityConfig or, for the update and test pages, show a pre-filled form to HTML clients and a
 * post-only notice to other formats. POST handlers sanitize the form strings, build config objects
 * from them and hand them to the SiteSecurityManager obtained through the SiteManager singleton.
 * Every handler first calls assertSiteConfigured, fills the per-request JspObject from baseContext
 * and renders through buildResponse or buildErrorResponse. Paths and breadcrumb labels come from
 * the STRINGS table, which is filled once when the class is initialized.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/security/config")
public class SecurityConfigResource extends AdminBaseResource {

    /**
     * These instance fields copy view paths from STRINGS when the resource is constructed; this
     * works because the static initializer has already filled STRINGS by then.
     */
    private String rootPath = STRINGS[6];
    private String identityStorePath = STRINGS[3];
    private String testIdentityStorePath = STRINGS[4];
    private String updatePath = STRINGS[5];

    /**
     * Renders the stored security config at rootPath, after the two shared breadcrumbs have been
     * added.
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            // Checked before any read, so nothing is shown for a site that is not yet configured.
            SiteManager.getInstance().assertSiteConfigured();
            SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            // An empty SecurityConfig stands in when none is stored, so the view always receives
            // an object.
            if (securityConfig == null) {
                securityConfig = new SecurityConfig(null, null);
            }
            jspObject.setObject(securityConfig);
            return buildResponse(null, new URI(rootPath), jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/update")
    @GET
    public Response getUpdateSecurityConfig() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // HTML clients get the form pre-filled with the current config; other formats get the
            // post-only message, because changes happen only through the POST handler on the same
            // path.
            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
                if (securityConfig == null) {
                    securityConfig = new SecurityConfig(null, null);
                }
                jspObject.setObject(securityConfig);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            // Adds this page's crumb after the two entries from buildResourceBreadcrumbs.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[0] + STRINGS[2], STRINGS[1]);
            URI path = new URI(updatePath);
            return buildResponse(null, path, jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @Path("/update")
    @POST
    public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfig) throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Sanitizing happens before parsing, so the JSONObject is built from the cleaned text.
            securityConfig = sanitize(securityConfig);
            SecurityConfig security = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            if(security == null) {
                // With nothing stored, the posted properties are applied to a new empty config,
                // which is then saved as the site's config.
                security = new SecurityConfig(null, null);
            }            
            // Text that is not valid JSON throws here and ends in the error response from the
            // catch block.
            security.setProperties(new JSONObject(securityConfig));
            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(security);
            JSONObject success = AdminMacros.createOperationSuccessObject();
            success.put(STRINGS[19], 10);
            jspObject.setObject(success);
            if (baseContext.getFormat() == Format.HTML) {
                // A browser gets a 303 See Other redirect and follows it with a GET; the success
                // object set above is only rendered for non-HTML formats.
                return Response.seeOther(new URI(STRINGS[18])).build();
            } else {
                return buildResponse(null, new URI(rootPath), jspObject).build();
            }
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/updateIdentityStore")
    @GET
    public Response getUpdateIdentityStore() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
                if (securityConfig == null) {
                    securityConfig = new SecurityConfig(null, null);
                }
                jspObject.setObject(securityConfig);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[25] + STRINGS[24], STRINGS[26]);
            URI path = new URI(identityStorePath);
            return buildResponse(null, path, jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    @Path("/updateIdentityStore")
    @POST
    public Response updateIdentityStore(
            @FormParam("userStoreConfig") String userStoreConfig,
            @FormParam("groupStoreConfig") String groupStoreConfig)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Each config goes through sanitizeIdentityConfig, which can also return an empty
            // string that selects the built-in store below.
            userStoreConfig = sanitizeIdentityConfig(userStoreConfig);
            groupStoreConfig = sanitizeIdentityConfig(groupStoreConfig);
            IdentityStoreConfig userConfig = null;
            IdentityStoreConfig groupConfig = null;
            SiteSecurityManager sm = SiteManager.getInstance().getSiteSecurityManager();
            // Validation runs on the sanitized strings before the empty checks, so it also sees
            // null or empty values.
            sm.validateIdentityConfig(userStoreConfig);
            sm.validateIdentityConfig(groupStoreConfig);
            // For example, if only userStoreConfig is posted, the user store is parsed from it and
            // the group store becomes BUILTIN with null settings.
            if (userStoreConfig != null && (userStoreConfig.length() > 0)) {
                userConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
            } else {
                userConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            }
            if (groupStoreConfig != null && (groupStoreConfig.length() > 0)) {
                groupConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
            } else {
                groupConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
            }
            sm.updateIdentityStore(userConfig, groupConfig);
            JSONObject success = AdminMacros.createOperationSuccessObject();
            success.put(STRINGS[8], 10);
            // HTML clients are redirected, and the success object is never placed in jspObject;
            // other formats get it rendered at rootPath.
            if (baseContext.getFormat() == Format.HTML) {
                return Response.seeOther(new URI(STRINGS[7])).build();
            }
            jspObject.setObject(success);
            return buildResponse(null, new URI(rootPath), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    /**
     * Sanitizes an identity store config while one nested value bypasses sanitize. Null or empty
     * input skips the JSON steps and goes straight to sanitize; malformed JSON throws from the
     * parse, which the calling handler turns into an error response.
     */
    private String sanitizeIdentityConfig(String config) {
        if(config != null && !config.isEmpty()) {
            JSONObject identityConfig = new JSONObject(config);
            // The comparison uses the re-serialized JSON, not the raw input; on a match the empty
            // result makes updateIdentityStore use the built-in store.
            if(identityConfig.toString().equals(STRINGS[13])) {
                return "";
            }
            // Only when this key is present is existingPwd read first and put back into the
            // sanitized copy, so that value leaves this method without passing through sanitize.
            if(identityConfig.getJSONObject(STRINGS[15]).has(STRINGS[11])) {
                // Keep this value out of sanitizing and put it back afterwards
                String existingPwd = identityConfig.getJSONObject(STRINGS[9]).getString(STRINGS[12]);
                identityConfig.getJSONObject(STRINGS[14]).remove(STRINGS[10]);            
                JSONObject sanitizedConfig = new JSONObject(sanitize(identityConfig.toString()));
                sanitizedConfig.getJSONObject(STRINGS[16]).put(STRINGS[17], existingPwd);
                return sanitizedConfig.toString();
            }
        }
        // Configs without that key, as well as null and empty input, are sanitized as a whole.
        return sanitize(config);
    }

    @Path("/testIdentityStore")
    @GET
    public Response getTestIdentityStore() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            if (baseContext.getFormat() == Format.HTML) {
                SecurityConfig securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
                if (securityConfig == null) {
                    securityConfig = new SecurityConfig(null, null);
                }
                jspObject.setObject(securityConfig);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[34] + STRINGS[35], STRINGS[36]);
            URI path = new URI(testIdentityStorePath);
            return buildResponse(null, path, jspObject).build();
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/testIdentityStore")
    @POST
    public Response testIdentityStore(
            @FormParam("userStoreConfig") String userStoreConfig,
            @FormParam("groupStoreConfig") String groupStoreConfig)
            throws URISyntaxException, SiteCreationException {
        JspObject jspObject = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            userStoreConfig = sanitize(userStoreConfig);
            groupStoreConfig = sanitize(groupStoreConfig);
            IdentityStoreConfig userConfig = null;
            IdentityStoreConfig groupConfig = null;
            if (userStoreConfig != null && (userStoreConfig.length() > 0)) {
                userConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
            }
            if (groupStoreConfig != null && (groupStoreConfig.length() > 0)) {
                groupConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
            }
            // The arguments are passed group first, then user.
            SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(groupConfig, userConfig);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
            if (baseContext.getFormat() == Format.HTML) {
                // Rebuild breadcrumbs and show the tested configuration in the form
                buildResourceBreadcrumbs();
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[33] + STRINGS[31], STRINGS[27]);
                // Replaces the success object, so the HTML form shows the configs that were just
                // tested, including any null ones.
                jspObject.setObject(new SecurityConfig(userConfig, groupConfig));
                httpServletRequest.setAttribute(STRINGS[30], STRINGS[29]);
                httpServletRequest.setAttribute(STRINGS[32], STRINGS[28]);
                return buildResponse(null, new URI(testIdentityStorePath), jspObject).build();
            }
            // Non-HTML formats get the success object rendered at the same test path.
            return buildResponse(null, new URI(testIdentityStorePath), jspObject).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Override
    public void buildResourceBreadcrumbs() {
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[23], STRINGS[22]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[20], STRINGS[21]);
    }

    /**
     * Filled once in the static block; the index of each entry is the index used throughout the
     * class.
     */
    private static final String[] STRINGS;

    /* Decode the encoded string table once, in order. */
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            // Entries are decoded in place, so STRINGS[i] always comes from encoded[i].
            decoded[index] = decode(encoded[index]);
        }
        // Assigned only after the whole array has been filled.
        STRINGS = decoded;
    }

    /* XOR each character with a key that repeats every five characters. */
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5, so positions 0, 5 and 10 share one
            // key. For example, position 7 gives 7 % 5 = 2, which uses key 80. Since XOR undoes
            // itself, applying decode twice gives back the input.
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
