/*
 * Bridges the app to an optional ad SDK class that is reached only through reflection, using
 * channel settings from the JSON asset "adConfig". getSDKConfig reads the asset. getChannelName
 * and getAdChannel parse it lazily into the shared static fields channel and channelName.
 * initAdSdk rereads it, overwrites both fields, forwards the debug flag and calls the SDK's init.
 * sendEvent, sendIsDebug and sendRegisterEventWithUniqueId do nothing until both fields are
 * non-empty, so initAdSdk or the two getters must run first; sendSessionEvent skips that check.
 * Reflection failures are logged and swallowed.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSdkUtill {

    private static final String TAG = "AdSdkUtil";

    /**
     * Cached channel display name, shared by every method here; it stays null until a parse
     * succeeds.
     */
    private static String channelName = null;

    private static String channel = null;

    public final static int EVENT_REGISTER = 20;
    public final static int EVENT_LOGIN = 14;
    public final static int EVENT_UNIQUE_ID = 19;
    public final static int EVENT_ON_RESUME = 25;
    public final static int EVENT_ON_PAUSE = 26;

    /**
     * readLine strips line breaks and lines are appended directly, so the result is the asset on
     * one line; breaks between JSON tokens are only whitespace, so the object still parses.
     * Returns null when the asset is missing or unreadable.
     */
    private static String getSDKConfig(Context context) {
        BufferedReader reader = null;

        try {
            AssetManager assetManager = context.getAssets();
            reader = new BufferedReader(new InputStreamReader(assetManager.open("adConfig")));
            String line = "";
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            Log.e(TAG, "get sdk config file error = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static String getChannelName(Context context) {
        // Only a successful parse is cached: while channelName is null, each call rereads the
        // asset. Malformed JSON or a missing "channelName" key leaves the field null and returns
        // null.
        if (channelName == null) {
            String originStr = getSDKConfig(context);
            if (originStr == null) {
                return null;
            }

            try {
                JSONObject config = new JSONObject(originStr);
                channelName = config.getString("channelName");
                return channelName;
            } catch (JSONException e) {
                Log.e(TAG, " AdSdk 渠道配置文件格式出错");
                e.printStackTrace();
            }
        }
        return channelName;
    }

    public static String getAdChannel(Context context) {
        // Same caching as getChannelName but for the "channel" key; the two fields fill
        // independently, so one may be set while the other is still null.
        if (channel == null) {
            String originStr = getSDKConfig(context);
            if (originStr == null) {
                return null;
            }

            try {
                JSONObject config = new JSONObject(originStr);
                channel = config.getString("channel");
                return channel;
            } catch (JSONException e) {
                Log.e(TAG, " AdSdk 渠道配置文件格式出错");
                e.printStackTrace();
            }
        }
        return channel;
    }

    /**
     * Returns null only when the asset can't be read; if parsing fails it returns whatever
     * channelName already held.
     */
    public static String initAdSdk(Context context, String appId) {
        String originStr = getSDKConfig(context);
        if (originStr == null) {
            return null;
        }

        JSONObject config = null;
        try {
            config = new JSONObject(originStr);
            // getString throws on a missing key. If "channel" is absent, neither field is
            // overwritten; if only "channelName" is absent, channel is updated and channelName
            // keeps its old value.
            channel = config.getString("channel");
            channelName = config.getString("channelName");
            boolean isDebug = config.optBoolean("isDebug");
            sendIsDebug(isDebug);
        } catch (JSONException e) {
            Log.e(TAG, " AdSdk 配置文件格式出错");
        }

        // With a missing or empty channel value the SDK init is skipped, but channelName is still
        // returned.
        if (isChannelInvalid()) {
            return channelName;
        }

        try {
            Log.d(TAG, " get channel = " + channel + " channelName = " + channelName);
            // The SDK class is looked up by name at runtime, so the app runs without it. A missing
            // class or missing init(Context, String, String, String) only logs in the catch below.
            Class<?> adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method init = adSdkClass.getMethod("init", Context.class, String.class, String.class, String.class);
            init.invoke(null, context, appId, channel, channelName);
        } catch (Exception e) {
            Log.e(TAG, "未导入AdSdk jar包");
            e.printStackTrace();
        }

        return channelName;
    }

    /**
     * Not gated by isChannelInvalid, so session events reach the SDK even before a channel is
     * loaded.
     */
    public static void sendSessionEvent(int eventAction, Context context) {
        try {
            Log.d(TAG, " send SessionEvent = " + eventAction);
            Class<?> adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method logSessionAction = adSdkClass.getMethod("logSessionAction", int.class, Context.class);
            logSessionAction.invoke(null, eventAction, context);
        } catch (Exception e) {
            Log.e(TAG, " send session event error = " + e);
            e.printStackTrace();
        }
    }

    public static void sendEvent(int eventAction, String param) {
        if (isChannelInvalid()) {
            return;
        }
        try {
            Log.d(TAG, " send Event = " + eventAction);
            Class<?> adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method logSessionAction = adSdkClass.getMethod("logAction", int.class, String.class);
            logSessionAction.invoke(null, eventAction, param);
        } catch (Exception e) {
            Log.e(TAG, " send session event error = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Gated like sendEvent, so a flag sent before a channel is loaded is dropped, not queued.
     */
    public static void sendIsDebug(boolean isDebug) {
        if (isChannelInvalid()) {
            return;
        }
        try {
            Log.d(TAG, " set debug " + isDebug);
            Class<?> adSdkClass = Class.forName("com.xd.ads.XDAdSdk");
            Method initConfig = adSdkClass.getMethod("setIsDebug", boolean.class);
            initConfig.invoke(null, isDebug);
        } catch (Exception e) {
            Log.e(TAG, " set debug  error = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sends the register event (EVENT_REGISTER) at most once per uniqueId on this
     * install. Seen ids are kept as one comma-joined string under preference "uniqueId", key "id".
     */
    public static void sendRegisterEventWithUniqueId(Context context, String uniqueId, String type) {
        // Returns before touching preferences, so ids seen while no channel is loaded are not
        // recorded and can still trigger the event later.
        if (isChannelInvalid()) {
            return;
        }
        boolean shouldSend = false;
        SharedPreferences preferences = context.getSharedPreferences("uniqueId", Context.MODE_PRIVATE);
        String ids = preferences.getString("id", null);
        if (ids == null) {
            shouldSend = true;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("id", uniqueId);
            editor.apply();
        } else {
            // Membership is an exact match on comma-separated entries. With stored "a,b", uniqueId
            // "b" is found and nothing is sent; "c" is not found, the value becomes "a,b,c" and
            // the event goes out.
            String[] idArray = ids.split(",");
            List<String> list = Arrays.asList(idArray);
            int index = list.indexOf(uniqueId);
            if (index < 0) {
                shouldSend = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("id", ids + "," + uniqueId);
                editor.apply();
            }
        }

        if (shouldSend) {
            JSONObject json = new JSONObject();
            try {
                // The payload is {"method": type, "isSuccess": "1"}, with the flag as a string,
                // passed to logAction as text.
                json.put("method", type);
                json.put("isSuccess", "1");
                AdSdkUtill.sendEvent(EVENT_REGISTER, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when either field is null or empty.
     */
    private static boolean isChannelInvalid() {
        if (channel == null || channel.length() == 0 || channelName == null || channelName.length() == 0) {
            return true;
        }
        return false;
    }

}
