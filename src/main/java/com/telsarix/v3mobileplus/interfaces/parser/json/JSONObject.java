/*
 * Wraps org.json.JSONObject and rethrows each checked org.json.JSONException as the package's
 * unchecked JSONException. Values leaving through get, remove or array iteration pass through
 * wrap, and values entering through put are unwrapped. org.json therefore only ever holds its own
 * types, and nested wrappers stay views of the same underlying objects.
 */
package com.telsarix.v3mobileplus.interfaces.parser.json;

/**
 * A JSON object over Android's org.json, with unchecked errors.
 */
public class JSONObject {
    final org.json.JSONObject mObject;

    public JSONObject() {
        mObject = new org.json.JSONObject();
    }

    public JSONObject(String json) {
        try {
            mObject = new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject object) {
        mObject = object;
    }

    public Object get(String name) {
        try {
            return wrap(mObject.get(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * org.json coerces non-string values here, so a stored number 5 reads back as "5".
     */
    public String getString(String name) {
        try {
            return mObject.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String name) {
        try {
            return mObject.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String name) {
        try {
            return mObject.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String name) {
        try {
            return new JSONArray(mObject.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject put(String name, Object value) {
        try {
            // Unwrapping matters because org.json writes an unknown object as its quoted toString,
            // which would turn a nested object into a string; a null value removes the key instead
            // of storing it.
            mObject.put(name, value instanceof JSONObject ? ((JSONObject) value).mObject
                    : value instanceof JSONArray ? ((JSONArray) value).mArray : value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object remove(String name) {
        // Answers the removed value, wrapped the same way get wraps it, or null when the key was
        // absent.
        return wrap(mObject.remove(name));
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
