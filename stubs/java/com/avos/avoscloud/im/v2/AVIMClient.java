/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer): one client per id. */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVIMClient {
    private final String clientId;
    boolean opened;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static AVIMClient getInstance(String clientId) {
        synchronized (AVIMServer.class) {
            AVIMClient client = AVIMServer.CLIENTS.get(clientId);
            if (client == null) {
                client = new AVIMClient(clientId);
                AVIMServer.CLIENTS.put(clientId, client);
            }
            return client;
        }
    }

    public static void setClientEventHandler(AVIMClientEventHandler handler) {
        AVIMServer.handler = handler;
    }

    public String getClientId() {
        return clientId;
    }

    public void open(final AVIMClientCallback callback) {
        synchronized (AVIMServer.class) {
            final AVIMException e = AVIMServer.isSetUp() ? null : new AVIMException("AVOSCloud is not initialized");
            opened = e == null;
            AVIMServer.answer(() -> callback.done(this, e));
        }
    }

    /** Checks that this client may talk to the server; null when it may. */
    AVIMException refused() {
        return opened ? null : new AVIMException("client " + clientId + " is not open");
    }

    public AVIMConversation getConversation(String conversationId) {
        return new AVIMConversation(this, conversationId);
    }

    public AVIMConversationQuery getQuery() {
        return new AVIMConversationQuery(this);
    }

    public void createConversation(List<String> members, String name, Map<String, Object> attributes,
            boolean isTransient, final AVIMConversationCreatedCallback callback) {
        synchronized (AVIMServer.class) {
            final AVIMException e = refused();
            AVIMConversation created = null;
            if (e == null) {
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                // The name and isTransient arguments are ignored in this stub, unlike LeanCloud,
                // where the name becomes the conversation's name and isTransient creates a
                // transient (chat-room) conversation.
                AVIMServer.Conversation c = new AVIMServer.Conversation(id);
                c.members.addAll(members);
                c.members.add(clientId);
                if (attributes != null) {
                    for (Map.Entry<String, Object> a : attributes.entrySet()) {
                        c.attributes.put(AVIMServer.attribute(a.getKey()), a.getValue());
                    }
                }
                created = new AVIMConversation(this, c.id);
            }
            final AVIMConversation result = created;
            AVIMServer.answer(() -> callback.done(result, e));
        }
    }
}
