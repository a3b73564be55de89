/*
 * Plain stand-in for TapDB, the analytics service TapDBUtil reaches by reflection (not rebuilt here):
 * it prints and keeps in CALLS each thing it is told.
 */
package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the TapDB SDK, which reports to TapDB's service, each method here only adds a line to
 * CALLS and prints it, so nothing leaves the device.
 */
public class TapDB {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void told(String call) {
        CALLS.add(call);
        System.out.println("TapDB <- " + call);
    }

    public static void init(Context context, String appId, String channel, String gameVersion) {
        told("init " + appId + " " + channel + " " + gameVersion);
    }

    public static void setLevel(int level) {
        told("level " + level);
    }

    public static void setUser(String userId) {
        told("user " + userId);
    }

    public static void onResume(Activity activity) {
        told("resume " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        told("stop " + activity.getClass().getSimpleName());
    }

    public static void setServer(String server) {
        told("server " + server);
    }

    public static void setName(String name) {
        told("name " + name);
    }

    public static void onEvent(String eventName, JSONObject properties) {
        told("event " + eventName + " " + properties);
    }
}
