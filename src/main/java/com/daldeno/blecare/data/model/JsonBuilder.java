/*
 * Thin wrapper around an org.json JSONObject, built from a Map or one key/value pair. It accepts
 * further string pairs and returns the object or its JSON text.
 */
package com.daldeno.blecare.data.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {
    private JSONObject json;

    public JsonBuilder(Map values) {
        json = new JSONObject(values);
    }

    public JsonBuilder(String key, String value) {
        json = new JSONObject();
        put(key, value);
    }

    /**
     * This returns the underlying JSONObject, not the builder, so chained calls continue on
     * JSONObject.
     */
    public JSONObject put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject getJsonObject() {
        return json;
    }

    public String getJsonString() {
        return json.toString();
    }
}
