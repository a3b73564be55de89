/*
 * Small working replacement of LeanCloud's IM API (no registry serves it): this in-process service
 * stands behind every AVIMClient, so what one client creates or sends, another finds. It keeps
 * conversations (members, attributes, messages) and answers each request on the main thread, as the
 * SDK does. The host drives the connection events with pauseConnection, resumeConnection and kick.
 */
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVIMServer {
    static final class Conversation {
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, Object> attributes = new HashMap<>();
        final List<AVIMMessage> messages = new ArrayList<>();

        Conversation(String id) {
            this.id = id;
            CONVERSATIONS.put(id, this);
        }
    }

    static final Map<String, Conversation> CONVERSATIONS = new LinkedHashMap<>();
    static final Map<String, AVIMClient> CLIENTS = new LinkedHashMap<>();
    static AVIMClientEventHandler handler;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String appId;

    public static synchronized void setUp(String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        AVIMServer.appId = appId;
    }

    static boolean isSetUp() {
        return appId != null;
    }

    /** Runs a request's answer on the main thread. */
    static void answer(Runnable r) {
        MAIN.post(r);
    }

    /** A key of a query or of new attributes: "attr.k" and "k" name the same attribute. */
    static String attribute(String key) {
        return key.startsWith("attr.") ? key.substring(5) : key;
    }

    /** The game's operator opens a square conversation under a known id. */
    public static synchronized void addConversation(String conversationId) {
        new Conversation(conversationId);
    }

    public static synchronized void pauseConnection() {
        for (final AVIMClient c : open()) answer(() -> handler.onConnectionPaused(c));
    }

    public static synchronized void resumeConnection() {
        for (final AVIMClient c : open()) answer(() -> handler.onConnectionResume(c));
    }

    /** The server closes a client, as when its id logs in on another device. */
    public static synchronized void kick(String clientId, final int code) {
        final AVIMClient c = CLIENTS.get(clientId);
        if (c == null || !c.opened) return;
        c.opened = false;
        if (handler != null) answer(() -> handler.onClientOffline(c, code));
    }

    private static List<AVIMClient> open() {
        List<AVIMClient> open = new ArrayList<>();
        for (AVIMClient c : CLIENTS.values()) if (c.opened && handler != null) open.add(c);
        return open;
    }
}
