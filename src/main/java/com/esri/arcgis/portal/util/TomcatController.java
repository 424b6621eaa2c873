/*
 * Runs an embedded Tomcat that serves the admin REST API through Jersey and a gateway servlet, and
 * can reload its web context while running. start builds the server once and keeps it in static
 * fields; a lifecycle listener adds the servlets at every configure start, so they return after
 * each reload. A valve around every request holds a read lock that the reload thread takes for
 * writing, and it remaps requests whose servlet a reload replaced.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.local.LocalResource;
import com.esri.arcgis.portal.admin.rest.security.SecurityConfigResource;
import com.esri.arcgis.portal.admin.rest.site.SiteResource;
import com.esri.arcgis.portal.admin.rest.system.ServerDirectoriesResource;
import com.esri.arcgis.portal.admin.rest.system.WebAdaptorsResource;
import com.esri.gw.GatewayServlet;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Hosts the admin API (Jersey at /admin/*) and the gateway stand-in (/gw/*) in an embedded Tomcat.
 */
public class TomcatController {

	/**
	 * Set only after a successful start; null means not started, which both start and the reload
	 * thread check.
	 */
	private static Tomcat tomcat;
	private static Context context;
	// Requests hold it for reading; a reload holds it for writing, so none is half way through the context then.
	private static final ReentrantReadWriteLock RELOAD = new ReentrantReadWriteLock();
	// Jersey warns on every form POST whose body the parameter filter below has read; keep it quiet.
	private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("org.glassfish.jersey.servlet.WebComponent");

	public TomcatController() {
	}

	/** Starts the server once (port from portal.http.port, default 7080, 0 = any free port); returns the bound port. */
	public static synchronized int start() {
		if (tomcat == null) {
			JERSEY_LOG.setLevel(java.util.logging.Level.SEVERE);
			Tomcat t = new Tomcat();
			// Tomcat's work files go under the work folder of the portal home.
			t.setBaseDir(PathFinder.getPortalHomeDir() + File.separator + "work");
			// For example, -Dportal.http.port=0 binds a free port, which the return value then
			// reports.
			t.setPort(Integer.getInteger("portal.http.port", 7080));
			// The empty path makes this the root context, so the servlets sit at /admin and /gw;
			// no document base is set.
			Context ctx = t.addContext("", null);
			// Servlet and resource classes are loaded through this class's loader.
			ctx.setParentClassLoader(TomcatController.class.getClassLoader());
			// Request bodies that name no charset are read as UTF-8.
			ctx.setRequestCharacterEncoding("UTF-8");
			// The leak checks of a reload only warn on this Java (they need --add-opens).
			((StandardContext) ctx).setClearReferencesObjectStreamClassCaches(false);
			((StandardContext) ctx).setClearReferencesRmiTargets(false);
			((StandardContext) ctx).setClearReferencesThreadLocals(false);
			// A reload removes the context's servlets, so they are added at every start.
			ctx.addLifecycleListener(event -> {
				if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
					addServlets(ctx);
				}
			});
			// Parse the parameters before Jersey runs, so f (and the form) is readable from the servlet request too.
			FilterDef params = new FilterDef();
			params.setFilterName("params");
			params.setFilter((request, response, chain) -> {
				request.getParameterMap();
				chain.doFilter(request, response);
			});
			ctx.addFilterDef(params);
			FilterMap map = new FilterMap();
			map.setFilterName("params");
			// Only admin requests pass through this filter, so gateway request bodies stay unread.
			map.addURLPatternDecoded("/admin/*");
			ctx.addFilterMap(map);
			t.getEngine().getPipeline().addValve(new ValveBase() {
				@Override
				public void invoke(Request request, Response response) throws IOException, ServletException {
					// The read lock is held for the whole request, so a reload waits for requests
					// in flight and new requests wait for the reload to finish.
					RELOAD.readLock().lock();
					try {
						Wrapper wrapper = request.getWrapper();
						// The mapper matched the request before this valve ran. After a reload,
						// the context holds a new Wrapper under the same name, so the old one is
						// stale.
						if (wrapper != null && request.getContext().findChild(wrapper.getName()) != wrapper) {
							// mapped before a reload that replaced its servlet: map it again
							request.getMappingData().recycle();
							request.getConnector().getService().getMapper().map(request.getCoyoteRequest().serverName(),
									request.getCoyoteRequest().decodedURI(), null, request.getMappingData());
						}
						getNext().invoke(request, response);
					} finally {
						RELOAD.readLock().unlock();
					}
				}
			});
			// getConnector creates the default connector; without it, Tomcat would start with no
			// port open.
			t.getConnector();
			try {
				t.start();
				if (t.getConnector().getLocalPort() < 0) { // Tomcat logs a failed bind and goes on
					// Stopping and destroying the half-started server before throwing lets a later
					// start try again, because tomcat is still null.
					t.stop();
					t.destroy();
					throw new LifecycleException("Cannot listen on port " + t.getConnector().getPort());
				}
			} catch (LifecycleException e) {
				// The failure reaches callers as an unchecked exception.
				throw new IllegalStateException(e);
			}
			// The fields are set only after a successful start, while the class lock is held.
			tomcat = t;
			context = ctx;
		}
		// Reports the actual bound port, which differs from the configured one when that was 0.
		return tomcat.getConnector().getLocalPort();
	}

	private static void addServlets(Context ctx) {
		Wrapper admin = Tomcat.addServlet(ctx, "admin", ServletContainer.class.getName());
		// Jersey is given the resource classes and ErrorMapper by name instead of scanning
		// packages.
		admin.addInitParameter("jersey.config.server.provider.classnames", String.join(",",
				SiteResource.class.getName(), SecurityConfigResource.class.getName(),
				ServerDirectoriesResource.class.getName(), WebAdaptorsResource.class.getName(),
				LocalResource.class.getName(), AdminBaseResource.ErrorMapper.class.getName()));
		// Jersey initialises when the context starts, so a setup fault shows before the first
		// request arrives.
		admin.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/admin/*", "admin");
		Tomcat.addServlet(ctx, "gw", GatewayServlet.class.getName());
		ctx.addServletMappingDecoded("/gw/*", "gw");
	}

	public static void main(String[] args) {
		start();
		// Blocks the main thread until the server receives its shutdown command.
		tomcat.getServer().await();
	}

	/** Reloads the web context after the delay; requests that arrive meanwhile wait for it. */
	public void stopServerAynchronously(long ms) {
		Thread reload = new Thread(() -> {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// An interrupt during the wait cancels the reload.
				return;
			}
			if (context == null) {
				// There is nothing to reload when the server was never started.
				return;
			}
			RELOAD.writeLock().lock();
			try {
				// Taking the write lock first waits for every request in flight to finish.
				context.reload();
			} finally {
				RELOAD.writeLock().unlock();
			}
		}, "context-reload");
		// As a daemon thread, it does not keep the JVM alive while it waits.
		reload.setDaemon(true);
		reload.start();
	}
}
