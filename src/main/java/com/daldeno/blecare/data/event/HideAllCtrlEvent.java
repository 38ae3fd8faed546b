package com.daldeno.blecare.data.event;

import org.json.JSONArray;

/**
 * Asks the page host to hide the native views whose ids are in the array.
 */
public class HideAllCtrlEvent {
    private JSONArray array;

    public HideAllCtrlEvent(JSONArray array) {
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }
}
