/*
 * Keeps one-shot callbacks keyed by random UUID strings. register stores a callback and returns
 * its key. onSuccess or onFailure removes the callback for that key and invokes it, so each key
 * fires at most once and unknown or used keys are ignored. The map is created on first put and is
 * read and written only under the class lock.
 */
package com.xd.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Callbacks {

    private static volatile Map<String, Callback> callbacks;

    private Callbacks() {}

    private static synchronized void put(String uuid, Callback callback) {
        if (callbacks == null) {
            callbacks = new HashMap<String, Callback>();
        }
        callbacks.put(uuid, callback);
    }

    private static synchronized Callback get(String uuid) {
        Callback callback = null;
        if (callbacks != null) {
            callback = callbacks.remove(uuid);
        }
        return callback;
    }

    public static String register(Callback callback) {
        String uuid = UUID.randomUUID().toString();
        put(uuid, callback);
        return uuid;
    }

    public static void onSuccess(String uuid, Object... args) {
        Callback callback = get(uuid);
        if (callback != null) {
            // The callback runs after the lock is released, so it may register new callbacks
            // without blocking.
            callback.onSuccess(args);
        }
    }

    public static void onFailure(String uuid, Object... args) {
        Callback callback = get(uuid);
        if (callback != null) {
            callback.onFailure(args);
        }
    }
}
