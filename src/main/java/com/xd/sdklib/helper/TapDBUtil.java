/*
 * Forwards calls to the static API of com.tapdb.sdk.TapDB, which is found by reflection at call
 * time. Each public method looks up the class, fetches the public static method by its exact
 * parameter types, invokes it with a null receiver and logs the outcome. Any failure is rethrown
 * as a RuntimeException, so callers must be ready for it. This covers a missing class or method
 * and any exception thrown inside the target. logInfo writes only while IS_DEBUG is true.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class TapDBUtil {

    private static boolean IS_DEBUG = false;

    private static final String TAG = "TapDBUtil";

    /**
     * Class.forName throws when the class is absent, so this method does not return null. Its
     * RuntimeException is caught by the callers' own catch and wrapped a second time.
     */
    private static Class getTapDBClass() {
        try {
            Class cla = Class.forName("com.tapdb.sdk.TapDB");
            if (cla != null) {
                logInfo("get TapDB class success");
            } else {
                logInfo("get TapDB class fail");
            }
            return cla;
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("get TapDB class fail");
            throw new RuntimeException(e);
        }
    }

    /**
     * The target init must take (Context, String, String, String); arguments are passed as
     * context, appId, channel, gameVersion.
     */
    public static void init(Context context, String appId, String channel, String gameVersion) {
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("init", Context.class, String.class, String.class, String.class);
                // When the target method throws, invoke wraps the error in
                // InvocationTargetException, and the catch below wraps it again, so the cause sits
                // two levels down.
                method.invoke(null, context, appId, channel, gameVersion);
                logInfo("init success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("init fail");
            throw new RuntimeException(e);
        }
    }

    public static void setLevel(int level) {
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("setLevel", int.class);
                method.invoke(null, level);
                logInfo("setLevel success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("setLevel fail");
            throw new RuntimeException(e);
        }
    }

    public static void setUser(String userId) {
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("setUser", String.class);
                method.invoke(null, userId);
                logInfo("setUser success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("setUser fail");
            throw new RuntimeException(e);
        }
    }

    /**
     * The target must be a public static method declared with exactly one Activity parameter;
     * getMethod matches on that declared type, so any Activity subclass instance can be passed.
     */
    public static void onResume(Activity activity){
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("onResume", Activity.class);
                method.invoke(null, activity);
                logInfo("onResume success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("onResume fail");
            throw new RuntimeException(e);
        }
    }

    public static void onStop(Activity activity) {
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("onStop", Activity.class);
                method.invoke(null, activity);
                logInfo("onStop success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("onStop fail");
            throw new RuntimeException(e);
        }
    }

    public static void setServer(String server) {
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("setServer", String.class);
                method.invoke(null, server);
                logInfo("setServer success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("setServer fail");
            throw new RuntimeException(e);
        }
    }

    public static void setName(String name) {
        try {
            Class cla = getTapDBClass();
            if (cla != null) {
                Method method = cla.getMethod("setName", String.class);
                method.invoke(null, name);
                logInfo("setName success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logInfo("setName fail");
            throw new RuntimeException(e);
        }
    }

    private static void logInfo(String text) {
        if (IS_DEBUG) {
            Log.d(TAG, text);
        }
    }

}
