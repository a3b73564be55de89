/*
 * Plain stand-in for the ad SDK that AdSdkUtill reaches by reflection (an ad service, not rebuilt
 * here): it prints and keeps in CALLS each thing it is told.
 */
package com.xd.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XDAdSdk {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private static void told(String call) {
        CALLS.add(call);
        System.out.println("XDAdSdk <- " + call);
    }

    public static void init(Context context, String appId, String channel, String channelName) {
        told("init " + appId + " " + channel + " " + channelName);
    }

    public static void logSessionAction(int action, Context context) {
        told("session " + action);
    }

    public static void logAction(int action, String param) {
        told("action " + action + " " + param);
    }

    public static void setIsDebug(boolean debug) {
        told("debug " + debug);
    }
}
