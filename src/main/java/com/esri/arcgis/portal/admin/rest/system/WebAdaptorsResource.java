/*
 * Serves the admin pages and JSON replies for web adaptors under /system/webadaptors: it lists
 * them, registers, views, edits and unregisters them, and reads and updates their shared
 * configuration. Each handler takes the per-request JspObject from baseContext, adds breadcrumbs,
 * sets one model object, and renders it with buildResponse against a page path held in an instance
 * field. Most failures are placed on the same JspObject and rendered by buildErrorResponse. The
 * four POST handlers that change state (register, edit, unregister and config update) send HTML
 * callers a 303 redirect and give other formats a JSON body. Every page path, breadcrumb key and
 * JSON key comes from a string table that is decoded once when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Represents the web adaptors resource of the system.<br />
 *
 */
@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {

    /* Masked string table, unmasked once when the class is loaded. */
    private static final String[] STRINGS;

    static {
        // Holds 41 entries, indexed 0 to 40, and every index is read somewhere in this class, so
        // shortening or reordering the array shifts every lookup below.
        String[] masked = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        // The result array has the same length as the source, so entry k of STRINGS is always the
        // decoded form of masked[k].
        STRINGS = new String[masked.length];
        for (int k = 0; k < masked.length; k++) {
            // Each entry is decoded independently; unmask keeps no state between calls.
            STRINGS[k] = unmask(masked[k]);
        }
    }

    /* Page for the list of web adaptors. */
    private String rootUrl;

    /* Page for registering a web adaptor. */
    private String registerUrl;

    /* Page for a single web adaptor. */
    private String webAdaptorUrl;

    /* Page for editing a web adaptor. */
    private String editUrl;

    /* Page for unregistering a web adaptor. */
    private String unregisterUrl;

    /* Page for the web adaptor configuration. */
    private String configUrl;

    /* Page for updating the web adaptor configuration. */
    private String updateConfigUrl; 

    /**
     * Creates a <code>WebAdaptorsResource</code> to handle HTTP requests for the web adaptors resource.
     */
    public WebAdaptorsResource() {
        // The page paths are copied from fixed table slots, so every instance ends up with the
        // same seven values.
        rootUrl           = STRINGS[34];
        registerUrl       = STRINGS[33];
        webAdaptorUrl     = STRINGS[30];
        editUrl           = STRINGS[29];
        unregisterUrl     = STRINGS[32];
        configUrl         = STRINGS[31];
        updateConfigUrl   = STRINGS[28];
    }

    /* XORs each character with a five-step repeating mask. */
    private static String unmask(String masked) {
        // toCharArray returns a new array, so decoding in place leaves the argument string
        // untouched.
        char[] chars = masked.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            // The mask depends only on position modulo 5, and positions 2 and 4 share the same
            // value. For example, the character at index 7 gives 7 % 5 = 2 and is XORed with 51.
            // XOR is its own inverse, so masking a result again with the same pattern restores the
            // input.
            switch (k % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 27;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        // Interning makes equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }
    
    /**
     * Handles requests for /system/webadaptors via GET.<br>
     * 
     * @return A <code>Response</code> object containing the registered web adaptors. 
     * @throws java.net.URISyntaxException 
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        
        // The JspObject carries both the model and the breadcrumbs for this request. Breadcrumbs
        // are added before the try so that error pages show them too.
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            // Only URISyntaxException is caught in this method, so an exception from
            // assertSiteConfigured or getAllWebAdaptors propagates to the caller instead of going
            // through buildErrorResponse.
            SiteManager.getInstance().assertSiteConfigured();
            String jspFile = rootUrl;
            
            
            WebAdaptor[] webAdaptorArray = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
            // Arrays.asList gives a fixed-size list view backed by the array returned by the
            // system manager.
            WebAdaptorInfos webAdaptors = new WebAdaptorInfos(Arrays.asList(webAdaptorArray), STRINGS[40]);
            jspObject.setObject(webAdaptors);
            
            // A null entity tag is passed here, whereas the form pages below pass an EntityTag
            // with an empty value.
            return (buildResponse(null, new URI(jspFile), jspObject)).build();
            
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }        
    }
    
    @POST
    public Response getRootForm() throws URISyntaxException {
        // A POST to the root returns exactly the same listing as a GET.
        return getRoot();
    }
    
    @Path("/register")
    @GET
    public Response getRegisterWebAdaptor() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            String jspFile = registerUrl;
            
            // GET only renders the form. The model is the post-only marker, and the registration
            // itself happens in the POST handler.
            jspObject.setObject(AdminMacros.postOnlyRequest());
            
            // Populate the breadcrumbs
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[2] + STRINGS[1], STRINGS[3]);
            
            return (buildResponse(new EntityTag(""), new URI(jspFile), jspObject)).build();
            
        } catch (URISyntaxException e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
        
    }
    
    @Path("/register")
    @POST
    public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException {

        // No resource breadcrumbs are built here, because the reply is either a redirect or a data
        // response.
        JspObject jspObject = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            
            // The inputs are sanitized before the WebAdaptor is built, so only cleaned values
            // reach the system manager.
            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
        
            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            // The ports are primitive int form params, so under standard JAX-RS rules a missing
            // httpPort or httpsPort arrives as 0 rather than failing.
            webAdaptor.setHttpPort(httpPort);
            webAdaptor.setHttpsPort(httpsPort);
            webAdaptor.setDescription(description);
            
            SiteManager.getInstance().getSystemManager().registerWebAdaptor(webAdaptor, true);
            // This default success object is the reply unless the scheme branch below replaces it.
            jspObject.setObject(AdminMacros.createOperationSuccessObject());
          
            // HTML UI calls get a redirect
            if (baseContext.getFormat() == Format.HTML) {
                // HTML callers get a 303 See Other to a fixed location, and the model set above is
                // not rendered in that case.
                return (Response.seeOther(new URI(STRINGS[18]))).build();
            } 
            
            
            // getRequestURL rebuilds the URL the client used, with scheme, host, port and path but
            // no query string.
            StringBuffer url = httpServletRequest.getRequestURL();
            if(url != null && url.length() > 0){
                try{
                    URL urlAsURL = new URL (url.toString());
                    String scheme = urlAsURL.getProtocol();
                    // The scheme is compared case-insensitively against a table entry. On a match,
                    // the reply is enriched with the shared key, the new adaptor's id and the
                    // adaptor's full JSON.
                    if(scheme.equalsIgnoreCase(STRINGS[21])){
                        WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                        // A missing config throws here, but the inner catch swallows it, so the
                        // caller still receives the plain success object set above.
                        if (wac == null) {
                            throw new ResourceNotFoundException();
                        }
                        
                        //Append Shared Key
                        JSONObject jo = AdminMacros.createOperationSuccessObject();
                        jo.put(STRINGS[19], wac.getSharedKey());
                        jo.put(STRINGS[20], webAdaptor.getId());
                        //Add Web Adaptor
                        jo.put(STRINGS[17], webAdaptor.toJSON());
                        jspObject.setObject(jo);
                        return buildResponse(null, new URI(rootUrl), jspObject).build();
                    }
                }catch(Exception e){
                    // Any failure here falls back to the plain success response
                }
            }
            // This is reached for non-HTML callers when the request URL is empty, the scheme does
            // not match, or anything in the enriched branch failed.
            return (buildResponse(null, new URI(rootUrl), jspObject)).build();
            
        } catch (Exception e) {
            // The outer catch covers an unconfigured site, a registration failure and a bad URI,
            // and each is rendered as an error page.
            jspObject.setObject(e);
            return (buildErrorResponse(jspObject)).build();
        }
        
    }
    
    @Path("/config")
    @GET
    public Response getWebAdaptorConfig() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            String jspFile = configUrl;
                       
            // A null config becomes ResourceNotFoundException, which the catch renders through
            // buildErrorResponse.
            WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
            if (wac == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(wac);
            // Populate the breadcrumbs
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[27], STRINGS[26]);
            return (buildResponse(null, new URI(jspFile), jspObject)).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }        
    }
    
    /**
     * Handles requests for /system/webadaptors/{id} via GET.<br>
     * 
     * @param   id  The id of the web adaptor.
     * 
     * @return A <code>Response</code> object containing the web adaptor. 
     * @throws java.net.URISyntaxException 
     */
    @Path("/{id}")
    @GET
    public Response webAdaptor(@PathParam("id") String id) throws URISyntaxException {

        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            String jspFile = webAdaptorUrl;
              
            // The adaptor is looked up by the raw path id, and a null result is reported as not
            // found.
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(webAdaptor);
            // Populate the breadcrumbs
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[0] + id, id);
            
            return (buildResponse(null, new URI(jspFile), jspObject)).build();
        } catch (Exception e) {
            // For JSON, any exception in the try, not only a missing adaptor, is wrapped as an
            // error object with code 404 and rendered through the normal page. Other formats use
            // the generic error response.
            if(baseContext.getFormat() == Format.JSON){
                jspObject.setObject(AdminMacros.createJSONErrorObject(e.getMessage(),404, null));
                return (buildResponse(null, new URI(webAdaptorUrl), jspObject)).build();
            }
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }        
    }
    
    @Path("/{id}")
    @POST
    public Response getWebAdaptor(@PathParam("id") String id) throws URISyntaxException {
        // A POST to an adaptor's URL is an alias for the GET view.
        return webAdaptor(id);
    }
    
    @Path("/config/update")
    @GET
    public Response getUpdateConfig() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
    
        try{
            String jspFile = updateConfigUrl;

            // HTML callers get the current config to prefill the edit form. Other formats get only
            // the post-only marker, and no config is fetched for them.
            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptorConfig wac = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                jspObject.setObject(wac);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            // Populate the breadcrumbs
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[15], STRINGS[12]);
            // The config page and the update page are both added as breadcrumbs, in that order,
            // after the two resource crumbs.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[16] + STRINGS[14], STRINGS[13]);
                       
            return (buildResponse(null, new URI(jspFile), jspObject)).build();
        } catch(Exception e){
            jspObject.setObject(e);
            return (buildErrorResponse(jspObject)).build();
        }   
    }
    
    @Path("/config/update")
    @POST
    public Response updateConfig(@FormParam("webAdaptorsConfig") String webAdaptorsConfig) throws URISyntaxException{
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            // The raw JSON text is sanitized before it is parsed, so parsing sees the cleaned
            // string.
            webAdaptorsConfig = sanitize(webAdaptorsConfig);
           
            // A parse failure, like an update failure, falls into the catch and nothing is
            // redirected.
            WebAdaptorConfig wac =  WebAdaptorConfig.fromJSONString(webAdaptorsConfig);
            SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(wac);
            jspObject.setObject(AdminMacros.createOperationSuccessObject());

            // HTML UI calls get a redirect
            if (baseContext.getFormat() == Format.HTML) {
                // The redirect target is a fixed table entry, and the success model is not
                // rendered for HTML.
                return (Response.seeOther(new URI(STRINGS[37]))).build();
            } 
            
            // Non-HTML callers get the success object rendered against the config page.
            return (buildResponse(null, new URI(configUrl), jspObject)).build();
            
        } catch (Exception e) {
            jspObject.setObject(e);
            return (buildErrorResponse(jspObject)).build();
        }
        
    
    }
    
    /**
     * Handles requests for /system/webadaptors/{id}/edit via GET.<br>
     * 
     * @param   id  The id of the web adaptor.
     * 
     * @return A <code>Response</code> object containing the web adaptor. 
     * @throws java.net.URISyntaxException 
     */
    @Path("/{id}/edit")
    @GET
    public Response getEditWebAdaptor(@PathParam("id") String id) throws URISyntaxException {

        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            String jspFile = editUrl;

            // Only HTML does the lookup and the not-found check. Other formats receive the
            // post-only marker, so an unknown id is not detected on this GET for them.
            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
                if (webAdaptor == null) {
                    throw new ResourceNotFoundException();
                }
                jspObject.setObject(webAdaptor);
                // Populate the breadcrumbs
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[7] + id, id);
                jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[5] + id + "" + STRINGS[6], STRINGS[4]);
            }  else{
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }
            
            // An EntityTag with an empty value is passed, as on the register form.
            return (buildResponse(new EntityTag(""), new URI(jspFile), jspObject)).build();
        } catch(Exception e){
            jspObject.setObject(e);
            return (buildErrorResponse(jspObject)).build();
        }   
    }
    
    /**
     * Handles requests for /system/webadaptors/{id}/edit via POST.<br>
     * 
     * @param   id  The id of the web adaptor.
     * 
     * @return A <code>Response</code> object containing the result of the operation. 
     * @throws java.net.URISyntaxException 
     */
    @Path("/{id}/edit")
    @POST
    public Response editWebAdaptor(@PathParam("id") String id, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("URL") String webAdaptorURL, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();

            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            webAdaptorURL = sanitize(webAdaptorURL);

            // The adaptor is built entirely from the path id and the submitted fields, so any port
            // left out of the form arrives as 0.
            WebAdaptor webAdaptor = new WebAdaptor(id, machineName, machineIP, description, webAdaptorURL, httpPort, httpsPort);
            SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, true);

            JSONObject jo = AdminMacros.createOperationSuccessObject();
            // A fixed integer entry is added to the success object. HTML callers never see it,
            // because the redirect below ignores the model.
            jo.put(STRINGS[36], 15);
            jspObject.setObject(jo);
           // HTML UI calls get a redirect
            if (baseContext.getFormat() == Format.HTML) {
                return (Response.seeOther(new URI(STRINGS[35]))).build();
            } else{
                // Non-HTML callers receive the success object rendered against the list page.
                return buildResponse(null, new URI(rootUrl), jspObject).build();
            }
            
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }
    
    /**
     * Handles requests for /system/webadaptors/{id}/unregister via GET.<br>
     * 
     * @param   id  The id of the web adaptor.
     * 
     * @return A <code>Response</code> object containing the web adaptor. 
     * @throws java.net.URISyntaxException 
     */
    @Path("/{id}/unregister")
    @GET
    public Response getUnregisterWebAdaptor(@PathParam("id") String id) throws URISyntaxException {

        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        
        try {
            jspObject.setObject(AdminMacros.postOnlyRequest());
            
            String jspFile = unregisterUrl;
            
            // The adaptor is fetched so the confirmation page can show it. This replaces the
            // post-only marker set above, and a missing adaptor becomes not-found.
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(id);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }
            jspObject.setObject(webAdaptor);
            // Populate the breadcrumbs
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[9] + id, id);
            // Two crumbs are added here: the adaptor itself, then its unregister page.
            jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[11] + id + "" + STRINGS[10], STRINGS[8]);
            
            return (buildResponse(new EntityTag(""), new URI(jspFile), jspObject)).build();
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }        
    }

    /**
     * Handles requests for /system/webadaptors/{id}/unregister via POST.<br>
     * 
     * @param   id  The id of the web adaptor.
     * 
     * @return A <code>Response</code> object containing the result of the operation. 
     * @throws java.net.URISyntaxException 
     */
    @Path("/{id}/unregister")
    @POST
    public Response unregisterWebAdaptor(@PathParam("id") String id) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // No lookup is done first, so an unknown id is handled however unregisterWebAdaptor
            // fails, through the catch below.
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(id);

            JSONObject jo = AdminMacros.createOperationSuccessObject();
            // As in edit, a fixed integer entry is attached, and it is visible only in non-HTML
            // replies.
            jo.put(STRINGS[39], 10);
            jspObject.setObject(jo);
           // HTML UI calls get a redirect
            if (baseContext.getFormat() == Format.HTML) {
                // HTML callers are redirected to a fixed table location after a successful
                // unregister.
                return (Response.seeOther(new URI(STRINGS[38]))).build();
            } else{
           
                return buildResponse(null, new URI(rootUrl), jspObject).build();
            }
            
        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }   
    }

    @Override
    public void buildResourceBreadcrumbs() {
        // These two crumbs are common to every page. Handlers call this method before adding their
        // own page-specific entries to the same breadcrumb map.
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[23], STRINGS[25]);
        baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[22], STRINGS[24]);
    }
    
}
