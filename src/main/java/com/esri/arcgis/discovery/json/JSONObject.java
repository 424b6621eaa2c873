/*
 * A JSON object delegating to a wrapped org.json object. Values enter through put, which unwraps
 * this package's JSONObject and JSONArray to their delegates, and leave through get, remove and
 * the typed getters, which wrap org.json objects and arrays again over the same instance, so a
 * nested value read out and then changed shows up in its parent. The get methods throw org.json's
 * JSONException for a missing key or a value of the wrong type, while the opt methods return a
 * default instead.
 */
package com.esri.arcgis.discovery.json;

import java.util.Set;

import org.json.JSONString;

/**
 * A JSON object over org.json. Nested objects and arrays share the wrapped
 * values and come back as this package's types.
 */
public class JSONObject implements JSONString {

    final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String text) {
        this(new org.json.JSONObject(text));
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /**
     * Strings, numbers, booleans and null pass through unchanged; only org.json objects and arrays
     * get a wrapper.
     */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /**
     * Without this, org.json would store the wrapper itself, and a later getJSONObject or
     * optJSONObject on that key would not find an org.json object there.
     */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }

    public JSONObject put(String key, Object value) {
        json.put(key, unwrap(value));
        return this;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Object get(String key) {
        return wrap(json.get(key));
    }

    public String getString(String key) {
        return json.getString(key);
    }

    /**
     * Returns an empty string when the key is absent.
     */
    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int getInt(String key) {
        return json.getInt(key);
    }

    /**
     * Returns 0 when the key is absent or its value cannot be read as a number.
     */
    public int optInt(String key) {
        return json.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public long getLong(String key) {
        return json.getLong(key);
    }

    public long optLong(String key) {
        return json.optLong(key);
    }

    public boolean getBoolean(String key) {
        return json.getBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public JSONObject getJSONObject(String key) {
        return new JSONObject(json.getJSONObject(key));
    }

    /**
     * Returns null when the key is absent or its value is not an object, so callers such as
     * ServerDataItemJson.getInfo test for null.
     */
    public JSONObject optJSONObject(String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray getJSONArray(String key) {
        return new JSONArray(json.getJSONArray(key));
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray value = json.optJSONArray(key);
        return value == null ? null : new JSONArray(value);
    }

    /**
     * Returns the removed value wrapped as get would, or null when the key was absent.
     */
    public Object remove(String key) {
        return wrap(json.remove(key));
    }

    public Set<String> keySet() {
        return json.keySet();
    }

    public int length() {
        return json.length();
    }

    @Override
    public String toJSONString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Pretty-prints with indent spaces per nesting level, where toString() gives compact text.
     */
    public String toString(int indent) {
        return json.toString(indent);
    }
}
