/*
 * Stand-in for the JSON helper that came with the WeChat-protocol band SDK (not served by any
 * registry): a JSON array on the platform's org.json (put(Object) and toString() are JSONArray's).
 */
package com.google.androidlib.json;

import org.json.JSONArray;

public class JsonArrayWrapper extends JSONArray {

    public JsonArrayWrapper() {
        super();
    }
}
