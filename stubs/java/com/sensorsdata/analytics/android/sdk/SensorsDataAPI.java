/*
 * Replacement of the SensorsData analytics SDK's called members (the served SDK lacks the four-argument
 * sharedInstance): one shared client that keeps its server URL, the super properties, the logged-in id
 * and every tracked event with the super properties merged in. It sends nothing.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsDataAPI {
    public enum DebugMode {
        DEBUG_OFF
    }

    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();
    private String serverUrl;
    private final JSONObject superProperties = new JSONObject();
    private String loginId;
    /** Each tracked event: {"event": name, "properties": {...}}. */
    public final List<JSONObject> events = new ArrayList<>();

    public static SensorsDataAPI sharedInstance(Context context, String serverUrl, String configureUrl, DebugMode mode) {
        INSTANCE.serverUrl = serverUrl;
        return INSTANCE;
    }

    public static SensorsDataAPI sharedInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void registerSuperProperties(JSONObject properties) throws JSONException {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            superProperties.put(key, properties.get(key));
        }
    }

    public synchronized void track(String event, JSONObject properties) throws JSONException {
        JSONObject merged = new JSONObject(superProperties.toString());
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, properties.get(key));
        }
        if (loginId != null) merged.put("distinct_id", loginId);
        events.add(new JSONObject().put("event", event).put("properties", merged));
    }

    public synchronized void login(String loginId) {
        this.loginId = loginId;
    }

    public synchronized void logout() {
        loginId = null;
    }
}
