package com.daldeno.blecare.data.event;

import org.json.JSONArray;

/**
 * Asks the page host to show the native views whose ids are in the array.
 */
public class ShowAllCtrlEvent {
    private JSONArray array;

    public ShowAllCtrlEvent(JSONArray array) {
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }
}
