package com.esri.gw.security;

// Stand-in for the gateway program's security request handler; it caches nothing here, so init() has nothing to reload.
public class GWSecurityRequestHandlerPortalImpl {

    public static boolean s;

    public void init() {
    }
}
