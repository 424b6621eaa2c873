package com.esri.gw;

// Stand-in for the gateway program's environment interface, which the portal plug-in PortalEnvironment implements.
public interface GWEnvironment {

    void init();

    String getHostname();

    String getProxyServerBaseUrl();

    String getProxyServerBaseHttpsUrl();

    void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
