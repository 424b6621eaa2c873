/*
 * Both fields start null; the setters return this so calls chain, as in new
 * AccessInfo().setReferer(r).setToken(t).
 */
package com.esri.arcgis.portal.admin.core;

/** A token for a server and the referer it was issued for. */
public class AccessInfo {

    private String referer;
    private String token;

    public AccessInfo setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public AccessInfo setToken(String token) {
        this.token = token;
        return this;
    }

    public String getReferer() {
        return referer;
    }

    public String getToken() {
        return token;
    }
}
