/*
 * Serves the machine-local admin operations under one path: registering, editing and removing web
 * adaptors, changing server directories, the database admin account, identity stores, security,
 * token, indexer, license, system-property and certificate settings, log settings and queries, and
 * the HA, reset and indexer controls. Most handlers follow one flow: get the request's JspObject
 * from baseContext, call assertSiteConfigured on the SiteManager singleton, sanitize the string
 * inputs, call a Local method on one of its managers, and sometimes schedule an asynchronous
 * server stop. Each then returns a redirect for HTML requests, or buildResponse with a template
 * URI from the strings table. Any exception is stored on the JspObject and returned through
 * buildErrorResponse. Every key, message and template URI comes from the strings table, which the
 * static initializer fills once when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Root resource for every local operation; it relies on baseContext, httpServletRequest, sanitize,
 * buildResponse and buildErrorResponse from its base class.
 */
@Path("/local") 
public class LocalResource extends AdminBaseResource {

	/**
	 * Registers a new web adaptor for this machine from form fields; non-HTML requests may receive
	 * extra registration details in the response, depending on the request protocol.
	 */
	@Path("/registerWebAdaptor") 
	@POST
	public Response registerWebAdaptor(
			@FormParam("webAdaptorURL") String url,
		    @FormParam("machineName") String machineName,
		    @FormParam("machineIP") String machineIP,
		    @FormParam("description") String description,
		    @FormParam("httpPort") int httpPort,
		    @FormParam("httpsPort") int httpsPort

			) throws URISyntaxException, SiteCreationException {

		// The JspObject is fetched before the try so the success path and the error path both
		// write into the same per-request object.
		JspObject jspObj = baseContext.getJspObject();
		try {
			// If the site is not configured this throws, and the outer catch turns it into an
			// error response before any input is touched.
			SiteManager.getInstance().assertSiteConfigured();
			
			// Each string field is sanitized before the WebAdaptor is built; the two ports are
			// ints bound by the framework and go in unchanged.
			url = sanitize(url);
			machineName = sanitize(machineName);
			machineIP = sanitize(machineIP);
			description = sanitize(description);
			
			WebAdaptor webAdaptor = new WebAdaptor(url,machineName,machineIP);
			webAdaptor.setHttpPort(httpPort);
			webAdaptor.setHttpsPort(httpsPort);
			webAdaptor.setDescription(description);
			
			SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(webAdaptor, true);

			// The plain success object is set first so the fallback return further down still has
			// a body when the detailed branch is skipped or fails.
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
			
			// HTML clients get a 303 See Other redirect from Response.seeOther instead of a
			// rendered body.
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[62])).build();
			}else {
				// getRequestURL rebuilds the URL the client used, without the query string, so its
				// protocol reflects how this request arrived.
				StringBuffer callBack = httpServletRequest.getRequestURL();
				try {
					if (callBack != null && callBack.length() > 0){
						URL callBackURL = new URL(callBack.toString());
						String protocol = callBackURL.getProtocol();
						// The shared key, id and adaptor JSON are added only when the request
						// protocol equals table entry 66, compared without regard to case; any
						// other protocol takes the plain success response.
						if (protocol.equalsIgnoreCase(strings[66])){
							WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
							if(webAdaptorConfig == null) {
								// A missing adaptor config throws here, but the inner catch
								// swallows it, so the caller still receives the plain success
								// built earlier rather than an error.
								throw new ResourceNotFoundException();
							}	
							
							JSONObject json = AdminMacros.createOperationSuccessObject();
							// The response reuses the success object and adds the site's shared
							// key, the new adaptor's id and its full JSON form under three table
							// keys.
							json.put(strings[65], webAdaptorConfig.getSharedKey());
							
							json.put(strings[63], webAdaptor.getId());
							json.put(strings[67], webAdaptor.toJSON());
							jspObj.setObject(json);
							return buildResponse(null, new URI(strings[61]), jspObj).build();
						}
					}
				}catch(Exception e) {
					// any failure here falls back to the plain success response
				}
				return buildResponse(null, new URI(strings[64]), jspObj).build();
			}
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Replaces a registered web adaptor with a new one built from every submitted field, so fields
	 * left out of the form reach the WebAdaptor as null strings or zero ports.
	 */
	@Path("/editWebAdaptor") 
	@POST
	public Response editWebAdaptor(
			@FormParam("id") String id,
		    @FormParam("machineName") String machineName,
		    @FormParam("machineIP") String machineIP,
		    @FormParam("description") String description,
		    @FormParam("URL") String url,
		    @FormParam("httpPort") int httpPort,
		    @FormParam("httpsPort") int httpsPort,
		    @FormParam("clearCache") boolean clearCache
		) throws URISyntaxException {

		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			
			machineName = sanitize(machineName);
			machineIP = sanitize(machineIP);
			description = sanitize(description);
			url = sanitize(url);

			// The id is passed as received, while the four text fields above were sanitized first.
			WebAdaptor updatedWebAdaptor = new WebAdaptor(id, machineName, machineIP, description, url, httpPort, httpsPort);
			// clearCache is passed through unchanged to the system manager together with the
			// replacement adaptor.
			SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(updatedWebAdaptor,clearCache);

			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[37], 15);
			jspObj.setObject(json);
			
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[39])).build();
			}else {
				return buildResponse(null, new URI(strings[38]), jspObj).build();
			}
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Removes the web adaptor with the given id; the id is passed as received, without sanitizing.
	 */
	@Path("/unregisterWebAdaptor") 
	@POST
	public Response unregisterWebAdaptor(
			@FormParam("id") String id
		) throws URISyntaxException {

		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);

			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[3], 10);
			jspObj.setObject(json);
			
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[5])).build();
			}else {
				return buildResponse(null, new URI(strings[4]), jspObj).build();
			}
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Edits one server directory described by a JSON form field and, for every directory type
	 * except INDEX, schedules an asynchronous server stop.
	 */
	@Path("/editDirectory") 
	@POST
	public Response editDirectory(@FormParam("serverDirectory") String directoryJson) throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		try {
			// The null check comes before the site check, so a request without the form field
			// fails with ResourceNotFoundException even on an unconfigured site.
			if(directoryJson == null) {
				throw new ResourceNotFoundException();
			}	

			SiteManager.getInstance().assertSiteConfigured();

			// The JSON text is parsed into a ServerDirectory; a parse failure goes to the error
			// response before anything is changed.
			ServerDirectory dir = ServerDirectory.fromJSONString(directoryJson);
			SiteManager.getInstance().getSystemManager().editDirectoryLocal(dir);

			// Only an INDEX directory skips the stop; for example, editing a DB directory stores
			// the change and then calls stopServerAynchronously with 10000.
			if (!dir.getDirectoryType().equals(ServerDirectoryType.INDEX)){
				new TomcatController().stopServerAynchronously(10000);
			}	
			
			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[41], 10);
			jspObj.setObject(json);

			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[42])).build();
			}else {
				return buildResponse(null, new URI(strings[40]), jspObj).build();
			}
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Changes the database admin account and then schedules an asynchronous server stop.
	 */
	@Path("/updateDataBaseAdminAccount") 
	@POST
	public Response updateAdminAccount(
			@FormParam("username") String username,
		    @FormParam("password") String password
			) throws URISyntaxException, SiteCreationException  {

		JspObject jspObj = baseContext.getJspObject();
		try {
			// Both values must pass the alphanumeric check, labelled by table entries 48 and 49,
			// before the site check runs, so bad input is rejected first on any site.
			assertAlphaNumericStrings(username, strings[48]);
			assertAlphaNumericStrings(password, strings[49]);
			SiteManager.getInstance().assertSiteConfigured();

			// Only the username is sanitized after validation; the password goes to the system
			// manager as received.
			username = sanitize(username);
			SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username,password);
			// The stop is scheduled only after updateDBAdminAccountLocal returns, so a failed
			// update leaves the server running and yields an error response.
			new TomcatController().stopServerAynchronously(10000);
			
			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[50], 10);
			jspObj.setObject(json);

			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[52])).build();
			}else {
				return buildResponse(null, new URI(strings[51]), jspObj).build();
			}

		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Sets the user and group identity stores together; each one independently falls back to a
	 * BUILTIN store when its field is empty.
	 */
	@Path("/updateIdentityStore") 
	@POST
	public Response updateIdentityStore(@FormParam("userStoreConfig") String userStore, @FormParam("groupStoreConfig") String roleStore) throws URISyntaxException, SiteCreationException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			userStore = sanitize(userStore);
			roleStore = sanitize(roleStore);
			
			IdentityStoreConfig usercontext = null;
			IdentityStoreConfig rolecontext = null;
			
			// A null or empty user field selects BUILTIN with null settings; for example, a JSON
			// user store with an empty group field gives a parsed user config and a BUILTIN group
			// config.
			if (userStore != null && userStore.length() > 0){
				usercontext = IdentityStoreConfig.fromJSONString(userStore);
			}else{
				usercontext = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			}
			
			if (roleStore != null && roleStore.length() > 0){
				rolecontext = IdentityStoreConfig.fromJSONString(roleStore);
			}else{
				rolecontext = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			}
			
			// Both configs go to the security manager in one call, so a parse error in either
			// field stops the update before anything is stored.
			SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(usercontext,rolecontext);
			
			JSONObject json = AdminMacros.createOperationSuccessObject();
			// The success object is attached to the JspObject only in the non-HTML branch; HTML
			// requests get the redirect without it.
			json.put(strings[25], 10);
		
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[24])).build();
			}else {
				jspObj.setObject(json);
				return buildResponse(null, new URI(strings[23]), jspObj).build();
			}
			
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Merges new security properties into the current SecurityConfig and stores the result.
	 */
	@Path("/updateSecurityConfig") 
	@POST
	public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfig) throws URISyntaxException, SiteCreationException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			securityConfig = sanitize(securityConfig);
			// The current config is read first so the submitted JSON replaces its properties while
			// the rest of the object is kept.
			SecurityConfig orig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
			
			// When no config exists yet, an empty SecurityConfig is created so setProperties has a
			// target.
			if (orig == null){
				orig = new SecurityConfig(null, null);
			}
			// Text that does not parse as a JSON object throws here, and the stored config stays
			// unchanged.
			orig.setProperties(new JSONObject(securityConfig));
			SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(orig);
			
			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[53], 10);
			jspObj.setObject(json);
		
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[55])).build();
			}else {
				return buildResponse(null, new URI(strings[54]), jspObj).build();
			}
			
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Stores a token configuration parsed from the form text and then schedules an asynchronous
	 * server stop.
	 */
	@Path("/updateTokenConfig") 
	@POST
	public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfigStr) throws URISyntaxException, SiteCreationException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			tokenConfigStr = sanitize(tokenConfigStr);
			
			// The TokenConfig constructor parses the sanitized text, so malformed input fails
			// before the security manager is called.
			TokenConfig tokenConfig = new TokenConfig(tokenConfigStr);
			SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(tokenConfig);
			new TomcatController().stopServerAynchronously(10000);

			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[0], 10);
			jspObj.setObject(json);
			
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[1])).build();
			}else {
				return buildResponse(null, new URI(strings[2]), jspObj).build();
			}
			
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Stores indexer settings parsed from the form text, then schedules an asynchronous server
	 * stop.
	 */
	@Path("/updateIndexConfig") 
	@POST
	public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerInfoStr) throws URISyntaxException, SiteCreationException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			indexerInfoStr = sanitize(indexerInfoStr);
			
			// IndexerInfo is built from the sanitized string in the same call that hands it to the
			// system manager.
			SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(new IndexerInfo(indexerInfoStr));
			new TomcatController().stopServerAynchronously(10000);

			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[26], 10);
			jspObj.setObject(json);
			
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[27])).build();
			}else {
				return buildResponse(null, new URI(strings[28]), jspObj).build();
			}
			
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Updates the license manager settings and then schedules an asynchronous server stop.
	 */
	@Path("/updateLicenseManager") 
	@POST
	public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerInfoStr) throws URISyntaxException {
		// Breadcrumbs are built before the try, so they are present even when the update fails.
		buildResourceBreadcrumbs();
		JspObject jspObj = baseContext.getJspObject();
		
		// The extra breadcrumb key joins the context path with table entries 9 and 10.
		jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[9] + strings[10], strings[7]);
		
		try {
			SiteManager.getInstance().assertSiteConfigured();
			
			licenseManagerInfoStr = sanitize(licenseManagerInfoStr);
			// The sanitized JSON is parsed into LicenseManagerInfo before the system manager is
			// called, so bad JSON leaves the settings untouched.
			LicenseManagerInfo info = LicenseManagerInfo.fromJSONString(licenseManagerInfoStr);
			SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(info);
			new TomcatController().stopServerAynchronously(10000);
		
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[8])).build();
			}else {
				return buildResponse(null, new URI(strings[6]), jspObj).build();
			}

		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Replaces the system properties with ones parsed from the form text, then schedules an
	 * asynchronous server stop.
	 */
	@Path("/updateSystemProperties") 
	@POST
	public Response updateSystemProperties(@FormParam("properties") String properties) throws URISyntaxException, SiteCreationException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			properties = sanitize(properties);

			SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(new SystemProperties(properties));
			new TomcatController().stopServerAynchronously(10000);

			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[57], 10);

			jspObj.setObject(json);
			
			if(baseContext.getFormat() == Format.HTML) {
				// Only HTML requests get the extra breadcrumb, added just before the redirect
				// response is built.
				jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[60], strings[58]);
				return Response.seeOther(new URI(strings[56])).build();
			}else {
				return buildResponse(null, new URI(strings[59]), jspObj).build();
			}

		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Selects the certificate, SSL protocols and cipher suites for the web server; the alias must
	 * name a certificate the SSL manager already lists.
	 */
	@Path("/updateWebServerCertificateConfig") 
	@POST
	public Response updateWebServerCertificateConfigPost(
		    @FormParam("keyAlias") String certificateId,
		    @FormParam("sslProtocols") String SSLProtocol,
		    @FormParam("cipherSuites") String SSLCipherSuite
			) throws URISyntaxException, SiteCreationException {

		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			
			// A null or empty alias is rejected with table message 32 before the certificate list
			// is read.
			if (certificateId == null || certificateId.isEmpty()){
				throw new Exception(strings[32]);
			}
			
			List<String> certificates = SiteManager.getInstance().getSSLManager().listCertificates();
			boolean exists = false;
			
			// The match ignores case, so an alias typed in different case from a listed
			// certificate is still accepted.
			for (String certificate: certificates){
				if (certificateId.equalsIgnoreCase(certificate)){
					exists = true;
					break;
				}
			}
			
			if (!exists){
				throw new Exception(strings[31]);
			}

			// Protocols and cipher suites are not checked; null values go into the map under their
			// table keys as received.
			Map<String, String> sslOptions = new HashMap<String, String>();
			sslOptions.put(strings[33], certificateId);
			sslOptions.put(strings[36], SSLProtocol);
			sslOptions.put(strings[35], SSLCipherSuite);
			
			SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(sslOptions);
			// The server stop is scheduled only after the new certificate options have been
			// stored.
			new TomcatController().stopServerAynchronously(10000);
			
			JSONObject json = AdminMacros.createOperationSuccessObject();
			json.put(strings[29], 10);
			
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[34])).build();
			}else {
				jspObj.setObject(json);
				return buildResponse(null, new URI(strings[30]), jspObj).build();
			}
		}catch(URISyntaxException e){
			jspObj.setObject(e);
			return buildErrorResponse(jspObj).build();
		}
		catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Sets the log directory, level and maximum file age from form fields and passes them to the
	 * log manager.
	 */
	@Path("/logEdit") 
	@POST
	public Response postLogSettingsEdit(
			@FormParam("logDir")  String logDir,
			@FormParam("logLevel")  String logLevel,
			@FormParam("maxLogFileAge") String maxFileAge
			) throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// Only the directory is sanitized; the level goes to Level.parse as received.
			logDir = sanitize(logDir);

			LogConfig logConfig = new LogConfig();
			logConfig.setLogDir(logDir);
			logConfig.setLogLevel(Level.parse(logLevel));
			// The age string is checked by getValidInteger with table entry 43 as the field label
			// and 90 as its last argument.
			logConfig.setMaxLogFileAge(AdminMacros.getValidInteger(maxFileAge, strings[43], 90));
			SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(logConfig);

			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[45])).build();
			}else {
				jspObj.setObject(AdminMacros.createOperationSuccessObject());
				return buildResponse(null, new URI(strings[44]), jspObj).build();
			}
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Deletes all local logs once the site check passes; the success object is attached only in
	 * the non-HTML branch.
	 */
	@Path("/logClean") 
	@POST
	public Response postLogsClean() throws URISyntaxException {
		JspObject jspObj = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			SiteManager.getInstance().getLogManager().cleanAllLogsLocal();
			if(baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(strings[21])).build();
			}else {
				jspObj.setObject(AdminMacros.createOperationSuccessObject());
				return buildResponse(null, new URI(strings[22]), jspObj).build();
			}
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Runs a local log query; omitted parameters default to empty start and end times, level
	 * WARNING, a page size of 1000 and an empty JSON filter.
	 */
	@Path("/logQuery") 
	@GET
	public Response getLogsQueryResults(
			@DefaultValue("")  @QueryParam("startTime") String startTime,
			@DefaultValue("")  @QueryParam("endTime")   String endTime,
			@DefaultValue("WARNING")  @QueryParam("level")   String logLevel,
			@DefaultValue("1000") @QueryParam("pageSize") String pageSize,
			@DefaultValue("{}") @QueryParam("filter") String filter
			) throws URISyntaxException, SiteCreationException{

		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();

			startTime = sanitize(startTime);
			endTime = sanitize(endTime);
			filter = sanitize(filter);

			// Both times go through LogResource.getValidatedTime with their own table labels, so a
			// malformed time is rejected before the query is built.
			Long start = LogResource.getValidatedTime(startTime,strings[14]);
			Long end = LogResource.getValidatedTime(endTime,strings[15]);
			// The page size comes in as text and is turned into an Integer by getValidInteger,
			// labelled by table entry 11.
			Integer pSize = AdminMacros.getValidInteger(pageSize, strings[11], 1000);
			LogQueryFilter queryFilter = null;

			// Any failure while re-encoding or building the filter becomes one exception whose
			// message includes the filter text as received.
			try{
				// re-decode the filter text from one character set into another
				queryFilter = new LogQueryFilter(new String(filter.getBytes(strings[18]), strings[20]), LogQueryType.PORTAL);
			}catch(Exception ex){
				throw new Exception(strings[19] + filter + strings[12]);
			}

			// The false flag and the PORTAL query type are fixed for every request to this
			// endpoint.
			LogQueryRequest request = new LogQueryRequest(start, end, Level.parse(logLevel), queryFilter, pSize, false);

			// The query result itself becomes the response object, and it is rendered through
			// template entry 17.
			jspObj.setObject(SiteManager.getInstance().getLogManager().queryLocal(request));
			jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath()+ strings[16] , strings[13] );
			return buildResponse(null, new URI(strings[17]), jspObj).build();
		}catch(Exception ex) {
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Resumes the HA plugin; unlike the update handlers it does no site check and builds the
	 * response with no template URI.
	 */
	@Path("/resumeHAPlugin")
	@GET
	public Response startHAPlugin() throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			// The null check skips the call when no SiteManager instance is returned, and the
			// request still answers normally.
			if (siteManager !=null) 
			{
				siteManager.resumeHAPluginLocal();
			}
			return buildResponse(null, null, jspObj).build();
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Pauses the HA plugin with the same null guard and response shape as the resume handler.
	 */
	@Path("/stopHAPlugin")
	@GET
	public Response stopHAPlugin() throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			if (siteManager !=null) 
			{
				siteManager.pauseHAPluginLocal();
			}
			return buildResponse(null, null, jspObj).build();
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
	}

	/**
	 * Resets this machine's site and schedules a server stop, but only on success.
	 */
	@Path("/deleteHA")
	@GET
	public Response deleteHASite() throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			// The reset runs only when the site is both initialized and configured; otherwise
			// success is reported and the server stop is still scheduled.
			if (siteManager.isSiteInitialized() && siteManager.isSiteConfigured() ) 
			{
				// The reset takes the path of the first DB server directory; an empty directory
				// array throws, so the handler returns an error and no stop is scheduled.
				String sqLiteLocation =  siteManager.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath();
				siteManager.resetMachine(ConfigStoreFactory.getConfigStoreConnection(),sqLiteLocation);
			}
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
		// The stop uses 20000, twice the value used by the update handlers, and is reached only
		// when the try block finished without an exception.
		new TomcatController().stopServerAynchronously(20000);
		return buildResponse(null, null, jspObj).build();
	}

	/**
	 * Restores a standalone portal when the site is initialized and configured, then schedules a
	 * server stop.
	 */
	@Path("/restore")
	@GET
	public Response restore() throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			if (siteManager.isSiteInitialized() ) 
			{
				if(siteManager.isSiteConfigured()) 
				{
					siteManager.restoreToStandAlonePortal();
				}
			}
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
		new TomcatController().stopServerAynchronously(20000);
		return buildResponse(null, null, jspObj).build();
	}

	/**
	 * Rolls back HA when the site is initialized and configured, then schedules a server stop on
	 * success.
	 */
	@Path("/rollbackHA")
	@GET
	public Response rollbackHA() throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			if (siteManager.isSiteInitialized() ) 
			{
				if(siteManager.isSiteConfigured()) 
				{
					siteManager.rollbackHA();
				}
			}
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
		new TomcatController().stopServerAynchronously(20000);
		return buildResponse(null, null, jspObj).build();
	}

	/**
	 * Schedules an asynchronous server stop with 20000 and reports success right away, without
	 * waiting for the stop.
	 */
	@Path("/restart")
	@GET
	public Response restartWebApps() throws URISyntaxException{
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			new TomcatController().stopServerAynchronously(20000);
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
		return buildResponse(null, null, jspObj).build();
	}

	/**
	 * Stops the indexer when the site is initialized and configured; unlike the reset handlers it
	 * schedules no server stop.
	 */
	@Path("/stopIndexer") 
	@GET
	public Response stopIndexer() throws URISyntaxException{

		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			if (siteManager.isSiteInitialized() ) 
			{
				if(siteManager.isSiteConfigured()) 
				{
					siteManager.stopIndexer();
				}
			}
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
		return buildResponse(null, null, jspObj).build();
	}

	/**
	 * Starts the indexer when the site is initialized and configured, with no server stop.
	 */
	@Path("/startIndexer") 
	@GET
	public Response startIndexer() throws URISyntaxException{
		boolean previousFlag = flag;
		JspObject jspObj = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try 
		{
			SiteManager siteManager = SiteManager.getInstance();
			if (siteManager.isSiteInitialized() ) 
			{
				if(siteManager.isSiteConfigured()) 
				{
					siteManager.startIndexer();
				}
			}
			jspObj.setObject(AdminMacros.createOperationSuccessObject());
		} 
		catch (Exception ex) 
		{
			jspObj.setObject(ex);
			return buildErrorResponse(jspObj).build();
		}
		Response response = buildResponse(null, null, jspObj).build();
		if (SiteManager.E) {
			flag = !previousFlag;
		}
		return response;
	}

	@Override
	public void buildResourceBreadcrumbs() {
		boolean currentFlag = flag;
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + strings[46], strings[47]);
		if (currentFlag) {
			SiteManager.E = !SiteManager.E;
		}
	}

	/**
	 * Every key, message and template URI used by the handlers is read from this array by index,
	 * so changing an entry's position changes every handler that uses it.
	 */
	private static final String[] strings;
	private static final String stringValue1;
	private static final String stringValue2;
	private static final String stringValue3;
	private static final String stringValue4;
	private static final String stringValue5;
	private static final String stringValue6;
	private static final String stringValue7;
	private static final String stringValue8;
	private static final String stringValue9;
	private static final String stringValue10;
	private static final String stringValue11;
	public static boolean flag = false;

	// the string table is stored encoded and decoded once at class load
	static {
		stringValue1 = decode("");
		stringValue2 = decode("");
		stringValue3 = decode("");
		stringValue4 = decode("");
		stringValue5 = decode("");
		stringValue6 = decode("");
		stringValue7 = decode("");
		stringValue8 = decode("");
		stringValue9 = decode("");
		stringValue10 = decode("");
		stringValue11 = decode("");
		// The array is built inside the static initializer, so it is filled before any handler can
		// run.
		strings = new String[] {
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode("")
		};
	}

	/**
	 * Each character is XORed with one of five fixed keys chosen by its position modulo 5, so
	 * positions 0, 5 and 10 use the same key; XOR undoes itself, so applying decode twice gives
	 * back the input.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 5;
					break;
				case 3:
					mask = 24;
					break;
				default:
					mask = 69;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning the result means equal strings produced here share one instance.
		return new String(chars).intern();
	}
}
