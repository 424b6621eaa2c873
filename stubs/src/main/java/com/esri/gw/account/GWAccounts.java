package com.esri.gw.account;

// Stand-in for the gateway program's accounts service: keeps the portal host name it is given.
public class GWAccounts {

    private String portalHostname;

    public void setPortalHostname(String portalHostname) {
        this.portalHostname = portalHostname;
    }
}
