/*
 * Part of the small working replacement of LeanCloud's IM API (see AVIMServer): a client's handle on a
 * conversation. A sent message reaches the registered message handler of every other member's open client.
 */
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the LeanCloud SDK, which asks its cloud service, every call here reads or changes the
 * in-process AVIMServer maps while holding the AVIMServer class lock. It then posts its callback
 * to the main thread through AVIMServer.answer.
 */
public class AVIMConversation {
    private final AVIMClient client;
    private final String conversationId;

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public List<String> getMembers() {
        synchronized (AVIMServer.class) {
            AVIMServer.Conversation c = AVIMServer.CONVERSATIONS.get(conversationId);
            return c == null ? new ArrayList<String>() : new ArrayList<>(c.members);
        }
    }

    public void join(AVIMConversationCallback callback) {
        change(true, callback);
    }

    public void quit(AVIMConversationCallback callback) {
        change(false, callback);
    }

    private void change(boolean join, final AVIMConversationCallback callback) {
        synchronized (AVIMServer.class) {
            AVIMServer.Conversation c = AVIMServer.CONVERSATIONS.get(conversationId);
            AVIMException e = client.refused();
            if (e == null && c == null) e = new AVIMException("conversation " + conversationId + " not found");
            if (e == null && join) c.members.add(client.getClientId());
            if (e == null && !join) c.members.remove(client.getClientId());
            final AVIMException error = e;
            AVIMServer.answer(() -> callback.done(error));
        }
    }

    public void sendMessage(AVIMMessage message, final AVIMConversationCallback callback) {
        synchronized (AVIMServer.class) {
            AVIMServer.Conversation c = AVIMServer.CONVERSATIONS.get(conversationId);
            AVIMException e = client.refused();
            if (e == null && (c == null || !c.members.contains(client.getClientId()))) {
                e = new AVIMException(client.getClientId() + " is not a member of " + conversationId);
            }
            if (e == null) {
                message.from = client.getClientId();
                c.messages.add(message);
            }
            final AVIMException error = e;
            AVIMServer.answer(() -> callback.done(error));
            for (String member : e == null ? c.members : new ArrayList<String>()) {
                final AVIMClient to = AVIMServer.CLIENTS.get(member);
                if (to != null && to != client && to.opened && AVIMMessageManager.handler != null) {
                    AVIMServer.answer(() -> AVIMMessageManager.handler.onMessage(message, to.getConversation(conversationId), to));
                }
            }
        }
    }

    /** The newest messages, newest first, at most limit of them. */
    public void queryMessages(int limit, final AVIMMessagesQueryCallback callback) {
        synchronized (AVIMServer.class) {
            AVIMServer.Conversation c = AVIMServer.CONVERSATIONS.get(conversationId);
            AVIMException e = client.refused();
            if (e == null && c == null) e = new AVIMException("conversation " + conversationId + " not found");
            if (e == null && !c.members.contains(client.getClientId())) {
                e = new AVIMException(client.getClientId() + " is not a member of " + conversationId);
            }
            final List<AVIMMessage> newest = new ArrayList<>();
            for (int i = e == null ? c.messages.size() - 1 : -1; i >= 0 && newest.size() < limit; i--) {
                newest.add(c.messages.get(i));
            }
            final AVIMException error = e;
            AVIMServer.answer(() -> callback.done(error == null ? newest : null, error));
        }
    }
}
