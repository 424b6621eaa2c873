/*
 * Parses the given JSON text in the constructor and exposes it through the inherited JSONObject
 * methods.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** The site's system properties: a JSON object of named values. */
public class SystemProperties extends JSONObject {

    public SystemProperties(String json) {
        super(json);
    }
}
