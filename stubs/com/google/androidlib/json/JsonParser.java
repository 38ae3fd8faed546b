/*
 * Stand-in for the JSON helper that came with the WeChat-protocol band SDK (not served by any
 * registry): parses a JSON object text into a JsonObjectWrapper, which the callers cast to. Text
 * that is no JSON object gives an empty object, so the callers' has(...) checks answer false.
 */
package com.google.androidlib.json;

import org.json.JSONException;

public final class JsonParser {
    private JsonParser() {
    }

    public static Object parse(String json) {
        if (json != null) {
            try {
                return new JsonObjectWrapper(json);
            } catch (JSONException e) {
                // falls through to the empty object
            }
        }
        return new JsonObjectWrapper();
    }
}
