/*
 * Wraps a list of directories and renders it as {"directories":[...]}, each entry built by
 * ServerDirectory.toJSON in list order. The list is held by reference as given.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/** The list of directories answered by /system/directories. */
public class ServerDirectoryInfos {

    private final List<ServerDirectory> directories;

    public ServerDirectoryInfos(List<ServerDirectory> directories, String name) {
        this.directories = directories;
    }

    public JSONObject toJSON() {
        JSONArray list = new JSONArray();
        for (ServerDirectory dir : directories) {
            list.put(dir.toJSON());
        }
        return new JSONObject().put("directories", list);
    }
}
