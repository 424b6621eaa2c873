package com.esri.gw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Stand-in for the gateway program's cache manager interface, which the portal plug-in PortalCacheManager implements.
public interface GWCacheManager {

    void clearCache(HttpServletRequest request, HttpServletResponse response, GWRequest gwRequest);
}
