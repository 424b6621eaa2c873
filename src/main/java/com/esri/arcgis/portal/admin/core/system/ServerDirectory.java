/*
 * Holds one registered directory and converts it to and from the JSON that SystemManager keeps in
 * its directories list. The name and type are fixed, while the path and description can change;
 * those two are what editDirectoryLocal copies onto the stored entry.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/** A directory registered with the site: a name, a physical path, a type and a description. */
public class ServerDirectory {

    private final String name;
    private String directoryPath;
    private final ServerDirectoryType directoryType;
    private String description;

    public ServerDirectory(String name, String path, ServerDirectoryType type) {
        this.name = name;
        this.directoryPath = path;
        this.directoryType = type;
    }

    /** Reads {"name","physicalPath","directoryType","description"}; the name and the type are required. */
    public static ServerDirectory fromJSONString(String json) {
        return fromJSON(new JSONObject(json));
    }

    static ServerDirectory fromJSON(JSONObject json) {
        // An unknown type name throws from valueOf; the optional fields become null instead of
        // being left out.
        ServerDirectory dir = new ServerDirectory(json.getString("name"), json.optString("physicalPath", null),
                ServerDirectoryType.valueOf(json.getString("directoryType")));
        dir.setDescription(json.optString("description", null));
        return dir;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONObject toJSON() {
        // Writes the type by its enum name, the same text that fromJSON reads back with valueOf,
        // so the two methods reverse each other.
        return new JSONObject().put("name", name).put("physicalPath", directoryPath)
                .put("directoryType", directoryType.name()).put("description", description);
    }
}
