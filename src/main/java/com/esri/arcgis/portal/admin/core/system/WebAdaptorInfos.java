/*
 * Holds a list of web adaptors and renders it as an object whose webAdaptors array holds each
 * adaptor's own JSON, in list order.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/** The list of web adaptors answered by /system/webadaptors. */
public class WebAdaptorInfos {

    private final List<WebAdaptor> webAdaptors;

    public WebAdaptorInfos(List<WebAdaptor> webAdaptors, String name) {
        // The list is kept as given, so later changes to it show in toJSON.
        this.webAdaptors = webAdaptors;
    }

    public JSONObject toJSON() {
        // An empty list renders as an object with an empty webAdaptors array.
        JSONArray list = new JSONArray();
        for (WebAdaptor webAdaptor : webAdaptors) {
            list.put(webAdaptor.toJSON());
        }
        return new JSONObject().put("webAdaptors", list);
    }
}
