/*
 * Holds one web adaptor and converts it to and from the JSON objects kept in SystemManager's
 * webAdaptors list. The short constructor leaves the id and description null and both ports 0.
 * After construction, the id changes only through the package-private setId, which SystemManager
 * calls when it registers the adaptor.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** A web adaptor registered with the site; the id is given at registration. */
public class WebAdaptor {

    private String id;
    private final String machineName;
    private final String machineIP;
    private String description;
    private final String url;
    private int httpPort;
    private int httpsPort;

    public WebAdaptor(String url, String machineName, String machineIP) {
        this(null, machineName, machineIP, null, url, 0, 0);
    }

    public WebAdaptor(String id, String machineName, String machineIP, String description, String url, int httpPort, int httpsPort) {
        this.id = id;
        this.machineName = machineName;
        this.machineIP = machineIP;
        this.description = description;
        this.url = url;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    static WebAdaptor fromJSON(JSONObject json) {
        // Missing text fields read as null and missing ports as 0; the URL is stored under
        // webAdaptorURL in both directions.
        return new WebAdaptor(json.optString("id", null), json.optString("machineName", null),
                json.optString("machineIP", null), json.optString("description", null),
                json.optString("webAdaptorURL", null), json.optInt("httpPort", 0), json.optInt("httpsPort", 0));
    }

    public String getId() {
        return id;
    }

    /**
     * Package-private, so only code in this package, such as registerWebAdaptorLocal, assigns ids.
     */
    void setId(String id) {
        this.id = id;
    }

    public String getURL() {
        return url;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONObject toJSON() {
        // Writes every field, the ports included, so an edit through SystemManager copies all of
        // them onto the stored entry.
        return new JSONObject().put("id", id).put("machineName", machineName).put("machineIP", machineIP)
                .put("webAdaptorURL", url).put("description", description)
                .put("httpPort", httpPort).put("httpsPort", httpsPort);
    }
}
