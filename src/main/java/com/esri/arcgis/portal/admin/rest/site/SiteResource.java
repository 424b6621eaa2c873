/*
 * Serves the portal admin endpoints at the resource root that report the site's state and drive
 * its lifecycle: creating a new site, joining an existing deployment, deleting it, exporting and
 * importing backups, and reporting backup/restore info and health. Most handlers take the
 * request's JspObject from baseContext, fill it with a JSON object, an error object or a caught
 * exception, and pass it to buildResponse with an operation URI, or to buildErrorResponse. Key
 * names, request attribute names and operation names are read from STRINGS by fixed index. Site
 * state comes from the SiteManager singleton and backup work from the BackupRestore singleton. The
 * create, join and import POSTs end by scheduling an asynchronous server stop with a 20000 ms
 * delay.
 */
package com.esri.arcgis.portal.admin.rest.site;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.site.CreateNewSiteRequest;
import com.esri.arcgis.portal.admin.core.site.JoinSiteRequest;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestore;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreInfo;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.store.content.ProviderType;
import com.esri.arcgis.portal.admin.core.system.LicenseUtil;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.OSUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 *
 * REST resource that handles creating a new site, importing existing content from a backup, 
 * exporting the content and exiting a deployment and joining a existing deployment.
 *
 */
@Path("/")
public class SiteResource extends AdminBaseResource {

	/**
	 * Per-instance logger built from the default log home, etc and stats directories; in this
	 * class only healthCheck writes to it.
	 */
	private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	// Encoded string table, decoded once when the class is loaded.
	private static final String[] STRINGS;

	static {
		// Each entry is decoded separately in the loop below, so the mask cycle restarts at
		// position 0 for every string.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		// STRINGS has the same length as encoded, so each index maps to one entry. There are 88
		// entries (11 rows of 8), and handlers use fixed indexes up to 87. Removing entries would
		// make those lookups throw ArrayIndexOutOfBoundsException when a request is handled.
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			// Runs once in the static initializer, so handlers only read the finished array and
			// never decode per request.
			STRINGS[index] = decode(encoded[index]);
		}
	}

	/**
	 * Decodes one entry of the string table with a repeating five character XOR mask.
	 */
	private static String decode(String encoded) {
		// toCharArray returns a new array, so the loop below changes that copy and leaves the
		// argument unchanged.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask depends only on the position modulo 5. For example, index 7 gives 7 % 5 = 2
			// and so mask 46, while index 5 gives 0 and so mask 31. Strings longer than five
			// characters reuse the cycle.
			switch (index % 5) {
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 66;
					break;
				case 2:
					mask = 46;
					break;
				case 3:
					mask = 63;
					break;
				default:
					mask = 41;
					break;
			}
			// XOR with the same mask is its own inverse, so running the same cycle again on the
			// result gives back the input.
			chars[index] = (char) (chars[index] ^ mask);
		}
		// intern returns the pooled canonical instance, so equal decoded entries share one String
		// object.
		return new String(chars).intern();
	}

	/**
	 * Does nothing on purpose. Several GET handlers call it and then add their own breadcrumb
	 * entries directly on the JspObject.
	 */
	@Override
	public void buildResourceBreadcrumbs() {
	}

	/**
	 * Retrieves a rest representation of site resource.
	 * If the site is already initialized, then the representation contains information about the options available for the site.
	 * If the site is only configured, then the representation contains a site unavailable error.
	 * Otherwise, the site resource representation contains details about the prompts available to create a new site.
	 *
	 * @return HTTP Response contains OK or site creation prompts.
	 * @throws URISyntaxException
	 *
	 */
	@GET
	public Response getRoot() throws URISyntaxException{
		// The JspObject carries the payload and view resources that buildResponse renders for this
		// request.
		JspObject jspObject = baseContext.getJspObject();
                // Default operation name, used when the site is initialized. It is overwritten in
                // the configured-only branch and the uninitialized branch.
                String op = STRINGS[53];
		EntityTag tag = null;
		JSONObject jobj = new JSONObject();
		try
		{
			// The order of checks matters: an initialized site wins, then a configured-only site,
			// and only a site that is neither gets the not-initialized error.
			if(SiteManager.getInstance().isSiteInitialized())
			{

				String siteKey = SiteManager.getInstance().getSiteKey();

				// Lists the operations a client may call on an initialized site, together with a
				// value from AdminProperties and the site key.
				JSONArray opArray = new JSONArray();
				opArray.put(STRINGS[47]);
				opArray.put(STRINGS[42]);
				opArray.put(STRINGS[46]);
				opArray.put(STRINGS[51]);
				jobj.put(STRINGS[45], opArray);
				jobj.put(STRINGS[43], AdminProperties.get(STRINGS[44]));
				jobj.put(STRINGS[61], siteKey);
				// Only this branch sets an entity tag; the other two pass a null tag to
				// buildResponse.
				tag = new EntityTag("");
			}
			else if(SiteManager.getInstance().isSiteConfigured()) {
                            // Configured but not initialized: the site exists but is not ready, so
                            // a 503 error is returned below.
                            op = STRINGS[49];
                            // The directory lookup is best effort. Any failure inside this block
                            // is swallowed, so the 503 response below is built either way.
                            try {
                                String portalPropertiesPath = PathFinder.getConfigDir() + File.separator
                                        + STRINGS[50];
                                PropertiesConfiguration configProps = new PropertiesConfiguration(portalPropertiesPath);
                                String portalWebDirectory = configProps.getString(STRINGS[59]);
                                // When the properties do not give the web directory, it is derived
                                // from the local content directory plus a fixed suffix.
                                if(portalWebDirectory == null || portalWebDirectory.isEmpty()){
                                    String localContentDir = configProps.getString(STRINGS[60]);
                                    if(localContentDir != null && !localContentDir.isEmpty()){
                                        // Adds a separator only when one is missing. For example,
                                        // on Unix "/opt/content" becomes "/opt/content/", while
                                        // "/opt/content/" is left as is, so the suffix never gets
                                        // a doubled separator.
                                        char lastChar = localContentDir.charAt(localContentDir.length() - 1);
                                        if (lastChar != File.separatorChar && lastChar != '/') {
                                            localContentDir += File.separator;
                                        }
                                        portalWebDirectory = localContentDir + STRINGS[48];
                                    }
                                }
                                portalWebDirectory = FileUtil.getNormalizedPath(portalWebDirectory);
                                httpServletRequest.setAttribute(STRINGS[55], portalWebDirectory );
                            } catch (Exception ex) {
                                // the directory attribute is left unset when the properties cannot be read
                            }
                            // Replaces jobj with a 503 error object, so the information filled in
                            // by the initialized branch never mixes with this one.
                            jobj = AdminMacros.createJSONErrorObject(AdminLogCode.SITE_UNAVAILABLE.message(), 503, null);
                            jspObject.getResources().put(STRINGS[58] , STRINGS[56]);
                        }
			else {
                            op = STRINGS[52];
                            // Neither initialized nor configured: the body carries the
                            // SITE_NOT_INITIALIZED error and a JSP resource entry.
                            jobj = AdminMacros.createJSONErrorObject(new String[] { AdminLogCode.SITE_NOT_INITIALIZED.message() });
                            jspObject.getResources().put(STRINGS[54] , STRINGS[57]);
                        }
			jspObject.setObject(jobj);
			// op is turned into a URI here, so a malformed operation name throws
			// URISyntaxException out of this method.
			return this.buildResponse(tag, new URI(op),jspObject).build();
		}
		catch (Exception ae)
		{
                    throw ae;
		}
	}

	/**
	 * Services the request for new site creation prompt.
	 * If the site is already configured, then a SITE_CONFIGURED error is returned.
	 * Otherwise, the HTTP Response will contain default/setup values for the prompt that will be shown to create a new site.
	 *
	 * @return HTTP Response contains create new site prompt and default values for the various parameters or exception message.
	 * @throws URISyntaxException
	 *
	 */
	@Path("/createNewSite")
	@GET
	public Response getCreateNewSite() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		// Rejects only when the site is both initialized and configured. A site that is only
		// configured still gets the creation prompt.
		if(SiteManager.getInstance().isSiteInitialized() && SiteManager.getInstance().isSiteConfigured() )
		{
			jspObject.setObject(AdminMacros.createJSONErrorObject(new String[] { AdminLogCode.SITE_CONFIGURED.message() }));
			String op = STRINGS[31];
			return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
		}
		try
		{
			// The defaults for the prompt come from a properties file in the config directory,
			// read with Apache Commons PropertiesConfiguration.
			String portalPropertiesPath = PathFinder.getConfigDir() + File.separator + STRINGS[25];
			PropertiesConfiguration configProps = new PropertiesConfiguration(portalPropertiesPath);
			String portalAppHome = configProps.getString(STRINGS[26]);
			// Adds a trailing separator to the app home so that the suffixes appended below form
			// child paths.
			if(portalAppHome != null && !portalAppHome.isEmpty()) {
				char lastChar = portalAppHome.charAt(portalAppHome.length() -1 );
				if (lastChar != File.separatorChar && lastChar != '/') {
					portalAppHome += File.separator;
				}
			}
			String portalDataDir = configProps.getString(STRINGS[23]);

			if(portalDataDir == null || portalDataDir.isEmpty()) {
				// When no data directory is configured, a directory under the app home is used
				// instead.
				portalDataDir = portalAppHome + File.separator + STRINGS[21];
			}
			File portalDataFolder = new File(portalDataDir);
			// File.list returns null when the path is not a readable directory. That counts as no
			// content, and any single entry makes hasNonDefaultContent true.
			String[] holdingDirs = portalDataFolder.list();
			boolean hasNonDefaultContent = holdingDirs != null && holdingDirs.length > 0;

			// The content and datastore defaults follow the same rule: use the property if it is
			// set, otherwise use a suffix under the app home.
			String defaultContentDir = configProps.getString(STRINGS[34]);
			if(defaultContentDir == null || defaultContentDir.isEmpty()) {
				defaultContentDir = portalAppHome + STRINGS[36];
			}
			String defaultDatastoreDir = configProps.getString(STRINGS[32]);
			if(defaultDatastoreDir == null || defaultDatastoreDir.isEmpty()) {
				defaultDatastoreDir = portalAppHome + STRINGS[28];
			}
			boolean isLicensed = false;
			// A licence check that throws is treated as unlicensed, so the prompt is still
			// produced.
			try {
				isLicensed = LicenseUtil.isLicensed();
			}
			catch (Exception ae) {
				// isLicensed is false by default do nothing
			}
			if(OSUtil.isWindows()) {
				defaultContentDir = defaultContentDir.replace("","");
				defaultDatastoreDir = defaultDatastoreDir.replace("","");
			}
			// The request attribute holds the content store JSON as a string for the view, built
			// from the same default content directory sent in the body.
			httpServletRequest.setAttribute(STRINGS[24], ConfigUtil.getContentStoreJson(defaultContentDir).toString());
			// Body of the prompt: the two default directories plus the content flag and the
			// licence flag.
			JSONObject jResponse = new JSONObject();
			jResponse.put(STRINGS[27], defaultContentDir);
			jResponse.put(STRINGS[29], defaultDatastoreDir);
			jResponse.put(STRINGS[20], hasNonDefaultContent );
			jResponse.put(STRINGS[30], isLicensed);
			jspObject.setObject(jResponse);
		}
		catch (Exception ae) {
		}
		// Runs after the try/catch, so if reading the defaults failed the prompt is still
		// rendered, only without a default-values object.
		jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "" + STRINGS[35], STRINGS[33]);
		String op = STRINGS[22];
		return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
	}
	/**
	 * Creates a new site with the given initial administrator and content store settings.
	 * - If contentStore is given, it is used as the content store json.
	 * - Otherwise the content store json is built from contentDir.
	 * The server is restarted after the site has been created.
	 *
	 * @return HTTP Response contains either a redirect to default html view or a JSON representation.
	 * @throws URISyntaxException
	 * @throws SiteCreationException
	 *
	 */
	@Path("/createNewSite")
	@POST
	public Response createNewSite(
			@FormParam(value = "username") String username,
			@FormParam(value = "password") String password,
			@FormParam(value = "fullname") String fullname,
			@FormParam(value = "firstname") String firstname,
			@FormParam(value = "lastname") String lastname,
			@FormParam(value = "email")    String email,
			@FormParam(value = "description") String description,
			@DefaultValue("1") @FormParam(value = "securityQuestionIdx") int securityQuestionIdx,
			@FormParam(value = "securityQuestionAns") String securityQuestionAns,
			@FormParam(value = "contentDir")  String contentDir,
                        @FormParam(value = "contentStore")  String contentStore)  throws URISyntaxException, SiteCreationException
	{

		// Left empty, so the JSON success response below is built with an empty operation URI.
		String op = "";
		JspObject jspObject  = baseContext.getJspObject();
		Response result;

		try
		{
			// Username and password are checked before any sanitizing. A failed check lands in the
			// catch below and is returned as an error response.
			this.assertAlphaNumericStrings(username, STRINGS[64]);
			this.assertAlphaNumericStrings(password, STRINGS[66]);
			//sanitize the inputs
			username = sanitize(username);
                        fullname = sanitize(fullname);
			email = sanitize(email);
			description = sanitize(description);
			CreateNewSiteRequest csReq = new CreateNewSiteRequest();
			// Set initial admin user details
			User initialAdminUser = new User();
                        // First and last name are sanitized and set only when submitted; null
                        // values leave the User fields untouched.
                        if (firstname != null) {
                            firstname = sanitize(firstname);
                            initialAdminUser.setFirstName(firstname);
                        }
                        if (lastname != null) {
                            lastname = sanitize(lastname);
                            initialAdminUser.setLastName(lastname);
                        }
                        // When both names are present the full name is rebuilt from them, for
                        // example "Ana" and "Lee" give "Ana Lee". Otherwise the submitted fullname
                        // is kept.
                        if (firstname != null && lastname != null) {
                            fullname = firstname + " " + lastname;
                        }
			initialAdminUser.setUsername(username).setPassword(password).setEmail(email);
			initialAdminUser.setFullName(fullname).setDescription(description).
					setSecurityQuestionIdx(securityQuestionIdx);
			initialAdminUser.setSecurityQuestionAnswer(securityQuestionAns);
			// The initial administrator is always created at LEVEL2.
			initialAdminUser.setUserLevel(User.UserLevel.LEVEL2);
			csReq.setInitialAdminUser(initialAdminUser);
                        // Content store precedence: a raw contentStore JSON string first, then
                        // JSON built from contentDir, then a directory derived from the properties
                        // file.
                        if(contentStore != null)
                        {
                            csReq.setContentStoreJson(contentStore);
                        }
                        else if(contentDir != null) {
                            JSONObject contentStoreJson = ConfigUtil.getContentStoreJson(contentDir);
                            csReq.setContentStoreJson(contentStoreJson);
                        } else {
                            String portalPropertiesPath = PathFinder.getConfigDir() + File.separator + STRINGS[67];
                            PropertiesConfiguration configProps = new PropertiesConfiguration(portalPropertiesPath);
                            // The home directory comes from one property and falls back to a
                            // second property when the first is missing or empty.
                            String portalHomeDir = configProps.getString(STRINGS[69]);
                            if(portalHomeDir == null || portalHomeDir.isEmpty()) {
                                    portalHomeDir = configProps.getString(STRINGS[63]);
                            }
                            String portalContentDir = portalHomeDir + File.separator + STRINGS[68];
                            JSONObject contentStoreJson = ConfigUtil.getContentStoreJson(portalContentDir);
                            csReq.setContentStoreJson(contentStoreJson);
                        }
			// Admin URL = fixed prefix + lower-cased fully qualified local host name + fixed
			// suffix.
			String adminUrl = STRINGS[65] + StringUtil.normalize(IPUtil.getFQLocalHost(), StringUtil.LOWER) + STRINGS[70];
			csReq.setAdminURL(adminUrl);
			// Any failure here or earlier goes to the catch, which returns an error response
			// before the server stop is scheduled.
			SiteManager.getInstance().createNewSite(csReq);
			if(baseContext.getFormat() == Format.HTML)
			{
				// HTML clients get a 303 See Other redirect instead of a JSON body.
				result = Response.seeOther(new URI("")).build();
			}
			else
			{
				JSONObject response = AdminMacros.createOperationSuccessObject();
                                // Tells JSON clients to wait 20 seconds, which matches the 20000
                                // ms stop delay scheduled at the end of this method.
                                int sleepTimeInSeconds = 20;
                                response.put(STRINGS[62], sleepTimeInSeconds);
                                jspObject.setObject(response);
				result = this.buildResponse(null, new URI(op), jspObject).build();
			}
		}
		catch (Exception ae)
		{
			// The caught exception itself becomes the payload, and buildErrorResponse turns it
			// into the error body.
			jspObject.setObject(ae);
			return buildErrorResponse(jspObject).build();
		}

		// Reached only on success, because the catch returns early. The stop runs asynchronously,
		// so this method still returns result.
		new TomcatController().stopServerAynchronously(20000L);
		return result;
	}

	
	/**
	 * Services the request for site join prompt.
	 * If the site is already configured, then a SITE_CONFIGURED error is returned.
	 * Otherwise, the HTTP Response will contain the prompt to join an existing deployment.
	 * 
	 * @return HTTP Response contains join site prompt or exception message.
	 * @throws URISyntaxException 
	 * 
	 */
	@Path("/joinSite")
	@GET
	public Response getJoinSite() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		try
		{
			// Same rule as getCreateNewSite: only a site that is both initialized and configured
			// gets the SITE_CONFIGURED error.
			if(SiteManager.getInstance().isSiteInitialized() && SiteManager.getInstance().isSiteConfigured() )
			{
				jspObject.setObject(AdminMacros.createJSONErrorObject(new String[] { AdminLogCode.SITE_CONFIGURED.message() }));
				String op = STRINGS[0];
				return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
			} 
			// Adds the join prompt's breadcrumb, keyed by the context path plus a fixed suffix.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + "" + STRINGS[1], STRINGS[3]);
			String op = STRINGS[2];
			return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
		}
		catch (Exception ae)
		{
			throw ae;
		}
	}
	
		
	/**
	 * Join site request.
	 *
	 * @param machineAdminUrl the machine admin url
	 * @param userName the user name
	 * @param password the password
	 * @param contentStoreJson the content store json
	 * @return the response
	 * @throws URISyntaxException the uRI syntax exception
	 */
	@Path("/joinSite")
	@POST
	public Response joinSite(
			@FormParam(value = "machineAdminUrl") String machineAdminUrl,
			@FormParam(value = "username") String userName,
			@FormParam(value = "password") String password,
			@FormParam(value = "contentStoreJson") String contentStoreJson)
					throws URISyntaxException, SiteCreationException, PortalException {
		JspObject jspObject = baseContext.getJspObject();
		// These checks run outside the try, so a failed check propagates as an exception instead
		// of being turned into an error response.
		this.assertAlphaNumericStrings(userName, STRINGS[72]);
		this.assertAlphaNumericStrings(password, STRINGS[73]);
		//sanitize the inputs
		userName = sanitize(userName);
		password = sanitize(password);
		// Collects the target machine URL, credentials and raw content store JSON into a single
		// request passed to SiteManager.joinSite.
		JoinSiteRequest joinSiteReq = new JoinSiteRequest();
		joinSiteReq.setMachineAdminUrl(machineAdminUrl);
		joinSiteReq.setUserName(userName);
		joinSiteReq.setPassword(password);
		joinSiteReq.setContentStoreJson(contentStoreJson);
		try {
			// A failed join returns an error response at once, and no server stop is scheduled.
			SiteManager.getInstance().joinSite(joinSiteReq);
		} catch (Exception ex) {
			jspObject.setObject(ex);
			return buildErrorResponse(jspObject).build();
		}
		
		String op = "";
		Response response;
		if(baseContext.getFormat() == Format.HTML)
		{
			response = Response.seeOther(new URI(op)).build();
		}
		else
		{
			JSONObject jObj = AdminMacros.createOperationSuccessObject();
                        int sleepTimeInSeconds = 20;
                        // As in createNewSite, the 20-second hint matches the 20000 ms stop delay
                        // below.
                        jObj.put(STRINGS[71], sleepTimeInSeconds);
			jspObject.setObject(jObj);
			response = this.buildResponse(null, new URI(op), jspObject).build();
		}
		// Stop is scheduled for both HTML and JSON responses once the join has succeeded.
		new TomcatController().stopServerAynchronously(20000L);
		return response;
	}

	/**
	 * This method is used to service the request for get delete site prompt
	 *
	 * @return the delete Site
	 * @throws URISyntaxException the uRI syntax exception
	 */

	@Path("/deleteSite")
	@GET
	public Response getDeleteSite() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		this.buildResourceBreadcrumbs();
		try {
			// Throws when the site is not configured; the catch then returns that exception as the
			// error response.
			SiteManager.getInstance().assertSiteConfigured();
			// The GET only renders a prompt; its payload is the post-only marker, and the deletion
			// itself needs a POST.
			jspObject.setObject(AdminMacros.postOnlyRequest());
			jspObject.getBreadcrumbs().put( httpServletRequest.getContextPath() + STRINGS[75], STRINGS[74]);
			String op = STRINGS[76];
			return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
		}
		catch(Exception ae)
		{
                    jspObject.setObject(ae);
                    return buildErrorResponse(jspObject).build();
		}
	}
		 /**
         * 
         * Deletes the portal site.
         * 
         * @param id
         *                the id
         * @return the response
         * @throws URISyntaxException
         */
        @Path("/deleteSite")
        @POST
        public Response deleteSite(
                @PathParam(value = "id") String id) throws URISyntaxException {
            JspObject jspObject = baseContext
                    .getJspObject();

            try {
                // Configuration is checked before deleting, so an unconfigured site fails without
                // calling deleteSite.
                SiteManager.getInstance().assertSiteConfigured();
                id = sanitize(id);
                // Unlike create, join and import, deletion schedules no server stop.
                SiteManager.getInstance().deleteSite();
                jspObject.setObject(AdminMacros.createOperationSuccessObject());
                // HTML clients are redirected with 303; other formats get the success object under
                // a fixed operation URI.
                if (baseContext.getFormat() == Format.HTML) {
                    return Response.seeOther(new URI("")).build();
                } else {
                    return this
                            .buildResponse(null,
                                    new URI(STRINGS[78]),
                                    jspObject).build();
                }
            } catch (Exception ae) {
                jspObject.setObject(ae);
                return this.buildErrorResponse(jspObject).build();
            }
        }
        
        
        /**
	 * This method is used to service the request for get export site prompt
	 *
	 * @return the export Site
	 * @throws URISyntaxException the uRI syntax exception
	 */

	@Path("/exportSite")
	@GET
	public Response getExportSite() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		this.buildResourceBreadcrumbs();
		try {
			SiteManager siteMgr = SiteManager.getInstance();
			// Export needs a configured site; otherwise the error response from the catch is
			// returned.
			siteMgr.assertSiteConfigured();
			jspObject.setObject(AdminMacros.postOnlyRequest());
                        
                        // Export is not allowed on the standby machine of an HA site
                        if (siteMgr.isPortalHASite() && siteMgr.isStandbyMachine() ) {
                            // On the standby machine of an HA site, HTML clients get the view with
                            // only the post-only payload, while JSON clients get an explicit
                            // EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA error.
                            if(baseContext.getFormat() == Format.HTML)
                            {
                                return this.buildResponse(null, new URI(STRINGS[82]), jspObject).build();
                            }
                            else
                            {
                                jspObject.setObject(AdminMacros.createJSONErrorObject(new String[] { AdminLogCode.EXPORT_NOT_ALLOWED_ON_STANDBY_IN_HA.message() }));
                                return this.buildResponse(null, new URI(STRINGS[81]),jspObject).build();
                            }
                            
                        }

                        // The content store provider type is worked out from the path of a named
                        // server directory. It is exposed both as a request attribute for the view
                        // and in the JSON body.
                        ProviderType pt = ConfigUtil.getContentStoreProvider(siteMgr.getSystemManager().getServerDirectory(STRINGS[84]).getDirectoryPath());
                        httpServletRequest.setAttribute(STRINGS[80], pt.toString() );
                        JSONObject response = new JSONObject();
                        response.put(STRINGS[85], pt.toString() );
                        jspObject.setObject(response);
			jspObject.getBreadcrumbs().put( httpServletRequest.getContextPath() + STRINGS[87], STRINGS[83]);
			String op = STRINGS[86];
			return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
		}
		catch(Exception ae)
		{
                    jspObject.setObject(ae);
                    return buildErrorResponse(jspObject).build();
		}
	}

	/**
	 * Exports the current site to the given location.
	 *
	 * @param backupRestoreMode the backup mode
	 * @param exportLocation the export location
	 * @param backupObjectStore the object store used for the backup
	 * @param isDR whether the export is a disaster recovery backup
	 * @return the export site
	 * @throws URISyntaxException the uRI syntax exception
	 */
	@Path("/exportSite")
	@POST
	public Response exportSite(
	        @DefaultValue("FULL") @FormParam(value="mode") BackupRestoreMode backupRestoreMode,
	        @FormParam(value = "location") String exportLocation,
	        @FormParam(value = "backupObjectStore") String backupObjectStore,
	        @DefaultValue("false") @FormParam(value = "isDR") boolean isDR)
			throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		try
		{
			SiteManager.getInstance().assertSiteConfigured();
	        // The location is sanitized before it reaches BackupRestore and before it is used to
	        // build the reported file path.
	        exportLocation = sanitize(exportLocation);
			BackupRestore backupRestoreObj = BackupRestore.getInstance();
                        // A null result from exportSite is turned into a PortalException, which
                        // the catch reports as an error response.
                        JSONObject backupJobj= backupRestoreObj.exportSite(backupRestoreMode, exportLocation,isDR,backupObjectStore);
                        if (backupJobj == null)
			{
				throw new PortalException(STRINGS[11]);
			}
                        // The export result supplies the backup file name and the backup time; the
                        // time is read as a long.
                        String backupFileName = backupJobj.optString(STRINGS[7]);
                        long backupTime = backupJobj.optLong(STRINGS[17]);
			JSONObject response = AdminMacros.createOperationSuccessObject();
			String backupFilePath;
			// A file path is built only when both parts are non-null. getCanonicalPath resolves
			// "." and ".." segments, so for example "/data/./backups" with name "b1" gives
			// "/data/backups/b1".
			if(exportLocation != null && backupFileName != null)  {
				backupFilePath = new File(exportLocation + File.separator + backupFileName)
       						.getCanonicalPath();
			}
			else {
				backupFilePath = null;
			}
			
                
			// A plain success object is set first. It is replaced below by one that also carries
			// the path when a path is known.
			jspObject.setObject(response);
                        if(backupFilePath != null) {
                            response = AdminMacros.createOperationSuccessObject();
                            response.put(STRINGS[12], backupFilePath);
                            if(backupObjectStore != null && backupObjectStore.length() > 0) {
                                    response.put(STRINGS[13], backupObjectStore);
                            }
                            // A backup time of 0 is treated as absent and left out of the
                            // response.
                            if(backupTime != 0) {
                                    response.put(STRINGS[6], backupTime);
                            }
                            jspObject.setObject(response);
                        }
			if (baseContext.getFormat() == Format.HTML)
			{
				// For HTML the path attribute is set even when it is null, so the view can show
				// that no file path is known.
				httpServletRequest.setAttribute(STRINGS[14], backupFilePath);

				if(backupObjectStore != null && backupObjectStore.length() > 0) {
					httpServletRequest.setAttribute(STRINGS[4], backupObjectStore);
				}
                                SiteManager siteMgr = SiteManager.getInstance();
                                // The provider type is looked up again for the HTML view, in the
                                // same way as in getExportSite.
                                ProviderType pt = ConfigUtil.getContentStoreProvider(siteMgr.getSystemManager().getServerDirectory(STRINGS[15]).getDirectoryPath());
                                httpServletRequest.setAttribute(STRINGS[16], pt.toString());
                                response.put(STRINGS[5], pt.toString() );
                                
                                if(backupTime != 0) {
                                    // The backup time is in epoch milliseconds and is passed to
                                    // BackupRestore for a localized date string.
                                    String formattedDate = backupRestoreObj.getlocalizedDate(new Date(backupTime));
                                    httpServletRequest.setAttribute(STRINGS[10], formattedDate);
                                }
                                
				return this
						.buildResponse(null, new URI(STRINGS[8]), jspObject)
						.build();
			}
			else
			{
				// Non-HTML formats get the success object, with the path, object store and time
				// when they are known.
				return this.buildResponse(null, new URI(STRINGS[9]), jspObject).build();
			}
		}
		catch (Exception ae)
		{
			jspObject.setObject(ae);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	/**
	 * This method is used to service the request for get import site prompt
	 *
	 * @return the import Site
	 * @throws URISyntaxException the uRI syntax exception
	 */

	@Path("/importSite")
	@GET
	public Response getImportSite() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		this.buildResourceBreadcrumbs();
                
                try {
                    SiteManager siteMgr = SiteManager.getInstance();
                    siteMgr.assertSiteConfigured();
                    jspObject.setObject(AdminMacros.postOnlyRequest());
                    this.buildResourceBreadcrumbs();
                    // Unlike export, which is refused only on the HA standby, import is refused on
                    // any HA site; HTML gets the view and JSON gets IMPORT_NOT_ALLOWED_IN_HA.
                    if (siteMgr.isPortalHASite()) {
                        if(baseContext.getFormat() == Format.HTML)
                        {
                                return this.buildResponse(null, new URI(STRINGS[40]), jspObject).build();
                        }
                        else
                        {
                                jspObject.setObject(AdminMacros.createJSONErrorObject(new String[] { AdminLogCode.IMPORT_NOT_ALLOWED_IN_HA.message() }));
                                return this.buildResponse(null, new URI(STRINGS[37]),jspObject).build();
                        }
                    } 
		
                    // Reached only for non-HA configured sites: adds the import breadcrumb and
                    // renders the prompt.
                    jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[39], STRINGS[41]);
        	    String op = STRINGS[38];
        	    return this.buildResponse(new EntityTag(""), new URI(op), jspObject).build();
		}
                catch(Exception ae)
                {
                    jspObject.setObject(ae);
                    return buildErrorResponse(jspObject).build();
                }
	}

	/**
	 * Imports the site from the specified backup and restarts the server.
	 * The site must already be configured.
	 *
	 * @return HTTP Response contains either a redirect to default html view or a JSON representation.
	 * @throws URISyntaxException
	 *
	 */
	@Path("/importSite")
	@POST
	public Response importSite(
			@DefaultValue("FULL") @FormParam(value="mode") BackupRestoreMode backupRestoreMode,
			@FormParam(value = "location") String importLocation,
			@DefaultValue("false") @FormParam(value = "isDR") boolean isDR) throws URISyntaxException
			{
		JspObject jspObject = baseContext.getJspObject();
		try
		{
			// Import requires a configured site and a sanitized location before BackupRestore is
			// called.
			SiteManager.getInstance().assertSiteConfigured();
                        importLocation = sanitize(importLocation);
			BackupRestore backupRestoreObj = BackupRestore.getInstance();
			backupRestoreObj.importSite(backupRestoreMode, importLocation,isDR);
			// The stop is scheduled as soon as importSite returns, before the success response is
			// built.
			new TomcatController().stopServerAynchronously(20000L);
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			if(baseContext.getFormat() == Format.HTML)
			{
				// HTML clients get a 303 redirect; other formats get the success object.
				return Response.seeOther(new URI("")).build();
			}
			else
			{
				return this.buildResponse(null, new URI(STRINGS[77]), jspObject).build();
			}	
		}
		catch (Exception ae)
		{
			jspObject.setObject(ae);
			return buildErrorResponse(jspObject).build();
		}
		
			}
	
	/**
	 * Retrieves a representation of backup restore info resource.

	 * @return HTTP Response contains BackupRestoreInfo.
	 * @throws URISyntaxException 
	 * 
	 */
	@Path("/backupRestoreInfo")
	@GET
	public Response getBackupRestoreInfo() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		this.buildResourceBreadcrumbs();
		try
		{
			BackupRestore backupRestore =  BackupRestore.getInstance();
			BackupRestoreInfo backupRestoreInfo = backupRestore.getBackupRestoreInfo();
			String op = STRINGS[79];
			// A null info object is replaced with a new instance, so the view always receives a
			// BackupRestoreInfo.
			if (backupRestoreInfo ==  null){
				backupRestoreInfo = BackupRestoreInfo.newInstance();
			}
			jspObject.setObject(backupRestoreInfo);
			return this.buildResponse(null, new URI(op), jspObject).build();
		}
		catch(URISyntaxException ae)
		{
                    jspObject.setObject(ae);
                    return buildErrorResponse(jspObject).build();
		}
	}
		
	/**
	 * Checks the health of the site.
	 * 
	 * @return HTTP Response.
	 * @throws URISyntaxException 
	 */
	@Path("/healthCheck")
	@GET
	public Response healthCheck() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		this.buildResourceBreadcrumbs();
		// A failed health check bypasses buildResponse and returns a plain 500 whose entity is the
		// SITE_UNAVAILABLE message.
		if (SiteManager.getInstance().healthCheck())
		{
                    try {
                        // The fully qualified host name is exposed as a request attribute. A
                        // failed lookup is logged at debug level and rethrown as a
                        // PortalException.
                        String hostname = IPUtil.getFQLocalHost();
                        httpServletRequest.setAttribute(STRINGS[19], hostname);
                    }
                    catch (Exception e) {
                        logger.debug(e.getLocalizedMessage()); 
                        throw new PortalException(e.getLocalizedMessage()); 
                    }
                        
			// A healthy site returns the standard success object under a fixed operation URI.
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			return this.buildResponse(null, new URI(STRINGS[18]), jspObject).build();
		}
		else
		{
			return Response.status(500).entity(AdminLogCode.SITE_UNAVAILABLE.message()).build();
		}
	}

   
}
