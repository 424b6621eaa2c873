/*
 * Serves the admin REST resource under /system/directories for listing, registering, viewing and
 * editing a site's server directories. Each handler takes the request's JspObject from
 * baseContext, puts a model object or an exception into it, and builds a response against a view
 * URI read from the STRINGS table. GET handlers first add breadcrumbs through
 * buildResourceBreadcrumbs. POST handlers sanitize form input, call the SiteManager's system
 * manager, and then either redirect HTML clients or render a success object. Registering a
 * directory also schedules an asynchronous server stop.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {
	
	/**
	 * These instance fields read STRINGS safely even though it is declared below them, because the
	 * static initializer runs when the class loads, before any instance is built.
	 */
	private String rootUri = STRINGS[6];
	private String registerUri = STRINGS[7];
	private String directoryUri = STRINGS[5];
	private String editUri = STRINGS[4];
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		// Every entry is decoded once at class load, and STRINGS is assigned only after the loop
		// ends, so any index read later holds decoded text.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
	}

	// Decodes a string table entry by XOR with a repeating five-value key.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key is chosen by character position modulo 5, so position 7 uses the third key
			// because 7 % 5 = 2. XOR is its own inverse, so the same routine would also encode.
			switch (i % 5) {
				case 0:
					key = 120;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 28;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 79;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the canonical String instance for the decoded text.
		return new String(chars).intern();
	}
    
	@GET
	public Response getRoot() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		
		buildResourceBreadcrumbs();
		
		try {
			// Only URISyntaxException is caught in this method, so any other exception raised here
			// leaves the method uncaught.
			SiteManager.getInstance().assertSiteConfigured();
			String jsp = rootUri;
			ServerDirectory[] serverDirectories = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
			// Wraps every registered directory, together with table entry 3, in a single model
			// object for the root view.
			ServerDirectoryInfos directoryInfos = new ServerDirectoryInfos(Arrays.asList(serverDirectories), STRINGS[3]);
			jspObject.setObject(directoryInfos);

			return buildResponse(null, new URI(jsp), jspObject).build();
		} catch (URISyntaxException x) {
			jspObject.setObject(x);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	@Path("/register")
	@GET
	public Response getRegisterDirectory() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		 
		buildResourceBreadcrumbs();
		
		try {
			SiteManager.getInstance().assertSiteConfigured();		
			
			jspObject.setObject(AdminMacros.postOnlyRequest());
	    	// Adds a page-specific breadcrumb after the two shared ones. Its key is the context
	    	// path joined with two table entries.
	    	jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[12]+STRINGS[14], STRINGS[13]);
			return buildResponse(new EntityTag(""), new URI(registerUri), jspObject).build();		
			
		} catch (URISyntaxException x) {
			jspObject.setObject(x);
			return buildErrorResponse(jspObject).build();
		}
	}

	@Path("/register")
	@POST
	public Response registerDirectory(@FormParam("name") String name,
									  @FormParam("physicalPath") String physicalPath,
									  @FormParam("directoryType") String directoryType,
									  @FormParam("description") String description)
	        throws URISyntaxException, SiteCreationException {
		JspObject jspObject = baseContext.getJspObject();
		URI uri;
	
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// Only the sanitized values are used from here on, so the stored directory holds the
			// sanitized name, path, type and description.
			name = sanitize(name);
			physicalPath = sanitize(physicalPath);
			directoryType = sanitize(directoryType);
			description = sanitize(description);
			// Enum valueOf is case-sensitive and exact, so an unknown type name throws
			// IllegalArgumentException. The catch below turns that into an error response before
			// anything is registered.
			ServerDirectory newDir=new ServerDirectory(name,physicalPath, ServerDirectoryType.valueOf(directoryType));
			newDir.setDescription(description);
			SiteManager.getInstance().getSystemManager().registerServerDirectory(newDir);
			
			//Stop the server asynchronously
            new TomcatController().stopServerAynchronously(10 * 1000L);
			
			// The success object carries 10 under table entry 16. This matches the 10 * 1000 ms
			// delay passed to the asynchronous stop above.
			JSONObject object = AdminMacros.createOperationSuccessObject();
			object.put(STRINGS[16], 10);
			jspObject.setObject(object);
			
	        // HTML clients get a 303 See Other, so the browser follows up with a GET. The success
	        // object placed in jspObject is then not rendered.
	        if (baseContext.getFormat() == Format.HTML) {
	        	
	            uri = new URI(STRINGS[15]);
	            return Response.seeOther(uri).build();	            
		        
	        } else {
	        	
	            // Clients using any other format get the success object rendered against the root
	            // view.
	            uri = new URI(rootUri);
	        }
					
	        return buildResponse(null, uri, jspObject).build();
	        
		} catch (Exception x) {
			jspObject.setObject(x);
			return buildErrorResponse(jspObject).build();
		}

	}
	
	@Path("/{name}")
	@GET
	public Response getDirectory(@PathParam("name") String name) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();

	      buildResourceBreadcrumbs();
	      
	      try {
	    	  
	    	  SiteManager.getInstance().assertSiteConfigured();		
	    
	    		ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
		        	
		    	// An unknown name becomes ResourceNotFoundException, which the catch block renders
		    	// through buildErrorResponse like any other failure.
		    	if (serverDirectory == null) {
					throw new ResourceNotFoundException();
				}

				jspObject.setObject(serverDirectory);
		          
		    	// The breadcrumb key is the context path, table entry 2 and the raw path name, and
		    	// its label is the name itself.
		    	jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[2]+name, name);
				return buildResponse(null, new URI(directoryUri), jspObject).build();	
				
		      
	    	  
	      } catch (Exception x) {
				jspObject.setObject(x);
	            return buildErrorResponse(jspObject).build();
	      }
			
	 
		}
	
	@Path("/{name}/edit")
	@GET
	public Response getEditDirectory(@PathParam("name") String name) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
	
		buildResourceBreadcrumbs();
		
		try {
			
			jspObject.setObject(AdminMacros.postOnlyRequest());
			
			// Uses the same lookup and not-found handling as getDirectory.
			ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
			 	
		    	if (serverDirectory == null) {
					throw new ResourceNotFoundException();
				}

				jspObject.setObject(serverDirectory);
			
		    	// Adds two breadcrumbs, one for the directory page and one for its edit page. Both
		    	// are built from the raw path name.
		    	jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[17]+name,name);
		    	jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[20]+name+""+STRINGS[19],STRINGS[18]);
				return buildResponse(new EntityTag(""), new URI(editUri), jspObject).build();		
				
			 
		} catch (Exception x) {
			jspObject.setObject(x);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	@Path("/{name}/edit")
	@POST
	public Response editDirectory(@PathParam("name") String name, @FormParam("physicalPath") String physicalPath, @FormParam("description") String description) throws URISyntaxException{
				
        JspObject jspObject = baseContext.getJspObject();
        URI uri;
        
	    try {
	    	
	    	SiteManager.getInstance().assertSiteConfigured();
	    	physicalPath = sanitize(physicalPath);
	    	description = sanitize(description);
	    	ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
	    	  	
			    	if (serverDirectory == null) {
						throw new ResourceNotFoundException();
					}
			    	
			    	// The path is always replaced with the sanitized value. The description
			    	// changes only when it is non-null and non-empty, so a blank field keeps the
			    	// existing description.
			    	serverDirectory.setDirectoryPath(physicalPath);
			    	if (description != null && !description.isEmpty()) {
			    		serverDirectory.setDescription(description);
			    	}
			    
			// Persists the modified object through the system manager; the lookup above alone
			// stores nothing.
			SiteManager.getInstance().getSystemManager().editDirectory(serverDirectory);
			JSONObject jsonObject = AdminMacros.createOperationSuccessObject();
	        // The success object carries the same value 10 that registerDirectory uses, under
	        // table entry 1.
	        jsonObject.put(STRINGS[1], 10);
			jspObject.setObject(jsonObject);
	    	
	             // HTML clients are redirected with 303 as in registerDirectory. Other formats
	             // render the success object against the root view.
	             if (baseContext.getFormat() == Format.HTML) {
	                 uri = new URI(STRINGS[0]);
	                 return Response.seeOther(uri).build();

	     			
	             } else {
	                 uri = new URI(rootUri);
	      
	             }
			return buildResponse(null, uri, jspObject).build();
	        
		} catch (Exception x) {
			jspObject.setObject(x);
			return buildErrorResponse(jspObject).build();
		}

	}

	/** 
	 * Builds the breadcrumb information used by this resource.
	 */	
	@Override
	public void buildResourceBreadcrumbs() {

		// Adds the two breadcrumb entries shared by every GET handler here. Each handler calls
		// this before adding its own page-specific entries.
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[8], STRINGS[9]);
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[11], STRINGS[10]);

	}

}
