/*
 * Parses a server's service status response text into a JSON object, adding no fields or checks.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/** A server's status of a service, parsed from the JSON it sends. */
public class ServiceStatus extends JSONObject {

    public ServiceStatus(String json) {
        super(json);
    }
}
