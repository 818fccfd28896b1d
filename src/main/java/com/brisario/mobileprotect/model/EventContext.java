/*
 * Wraps a string-to-string map of event details and converts it to and from a flat JSONObject, so
 * it can be stored as text and rebuilt later. A null map becomes an empty HashMap, so
 * getContextValuesMap never returns null.
 */
package com.brisario.mobileprotect.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utrsh.V;

public class EventContext {
    private final Map<String, String> contextValuesMap;

    /**
     * The given map is kept as is, not copied, so later changes the caller makes to it show up
     * here.
     */
    public EventContext(Map<String, String> contextValuesMap) {
        this.contextValuesMap = contextValuesMap == null ? new HashMap<>() : contextValuesMap;
    }

    public EventContext(HashMap<String, String> contextValuesMap) {
        // The cast selects the Map constructor instead of this one, so the call does not recurse.
        this((Map<String, String>) contextValuesMap);
    }

    public static EventContext getEventContextFromJson(JSONObject eventContextJson) {
        Map<String, String> eventMap = new HashMap<>();
        Iterator<String> iter = eventContextJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // optString stores non-string JSON values in their string form, so a round trip turns
            // numbers and booleans into text.
            String value = eventContextJson.optString(key);
            eventMap.put(key, value);
        }
        return new EventContext(eventMap);
    }

    public JSONObject getEventContextJson() {
        JSONObject eventContextJson = new JSONObject();
        for (String key : contextValuesMap.keySet()) {
            try {
                eventContextJson.put(key, contextValuesMap.get(key));
            } catch (JSONException e) {
                // A failed put is only logged, and that key is left out while the other keys are
                // still written.
                Log.d(V.a(1713), e.getMessage());
            }
        }
        return eventContextJson;
    }

    public Map<String, String> getContextValuesMap() {
        return contextValuesMap;
    }
}
