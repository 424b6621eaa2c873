/*
 * A JSON array delegating to a wrapped org.json array: put unwraps this package's objects and
 * arrays before storing them, and get, getJSONObject and optJSONObject wrap nested values again,
 * so wrappers share the underlying data instead of copying it.
 */
package com.esri.arcgis.discovery.json;

import org.json.JSONString;

/** A JSON array over org.json; nested objects come back as this package's types. */
public class JSONArray implements JSONString {

    /**
     * Package-private so JSONObject.wrap and unwrap can reach the delegate.
     */
    final org.json.JSONArray json;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public JSONArray(String text) {
        this(new org.json.JSONArray(text));
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }

    public int length() {
        return json.length();
    }

    public Object get(int index) {
        return JSONObject.wrap(json.get(index));
    }

    public String getString(int index) {
        return json.getString(index);
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(json.getJSONObject(index));
    }

    /**
     * Returns null when the index is out of range or the element is not an object.
     */
    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = json.optJSONObject(index);
        return value == null ? null : new JSONObject(value);
    }

    @Override
    public String toJSONString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
