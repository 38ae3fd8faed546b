/*
 * Stand-in for the JSON helper that came with the WeChat-protocol band SDK (not served by any
 * registry): a JSON object on the platform's org.json. put/has/getString/toString are JSONObject's
 * own, so put and getString throw the checked JSONException the callers catch, nested wrappers
 * are held by reference, and toString() is compact ({"err_msg":"..."}).
 */
package com.google.androidlib.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectWrapper extends JSONObject {

    public JsonObjectWrapper() {
        super();
    }

    public JsonObjectWrapper(String json) throws JSONException {
        super(json);
    }
}
