package com.esri.gw.util.json;

// Stand-in for the gateway program's JSON object, over org.json.
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String json) {
        super(json);
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return new JSONObject(super.getJSONObject(key).toString());
    }
}
