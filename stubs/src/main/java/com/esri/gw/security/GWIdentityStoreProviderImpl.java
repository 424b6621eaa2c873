package com.esri.gw.security;

// Stand-in for the gateway program's identity store provider; it caches nothing here, so init() has nothing to reload.
public class GWIdentityStoreProviderImpl {

    public void init() {
    }
}
