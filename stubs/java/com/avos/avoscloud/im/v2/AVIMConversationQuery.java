/*
 * Part of the small working replacement of LeanCloud's IM API (see AVIMServer). With no condition a
 * query finds the client's own conversations; conditions match objectId, attr.* values and members.
 */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Unlike the SDK's query, which the LeanCloud cloud answers, findInBackground scans the in-process
 * AVIMServer conversations under the AVIMServer class lock and posts the list it builds to the
 * main thread.
 */
public class AVIMConversationQuery {
    private final AVIMClient client;
    private final Map<String, Object> equal = new HashMap<>();
    private List<String> members;
    private boolean exactMembers;

    AVIMConversationQuery(AVIMClient client) {
        this.client = client;
    }

    public AVIMConversationQuery whereEqualTo(String key, Object value) {
        equal.put(key, value);
        return this;
    }

    public AVIMConversationQuery withMembers(List<String> members, boolean exact) {
        this.members = members;
        this.exactMembers = exact;
        return this;
    }

    public void findInBackground(final AVIMConversationQueryCallback callback) {
        synchronized (AVIMServer.class) {
            final AVIMException e = client.refused();
            final List<AVIMConversation> found = new ArrayList<>();
            for (AVIMServer.Conversation c : e == null ? AVIMServer.CONVERSATIONS.values()
                    : new ArrayList<AVIMServer.Conversation>()) {
                if (matches(c)) found.add(new AVIMConversation(client, c.id));
            }
            AVIMServer.answer(() -> callback.done(e == null ? found : null, e));
        }
    }

    private boolean matches(AVIMServer.Conversation c) {
        if (equal.isEmpty() && members == null) return c.members.contains(client.getClientId());
        for (Map.Entry<String, Object> w : equal.entrySet()) {
            Object have = w.getKey().equals("objectId") ? c.id : c.attributes.get(AVIMServer.attribute(w.getKey()));
            if (!Objects.equals(have, w.getValue())) return false;
        }
        if (members == null) return true;
        return exactMembers ? c.members.equals(new HashSet<>(members)) : c.members.containsAll(members);
    }
}
