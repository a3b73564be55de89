/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer): hears the messages that reach a client. */
package com.avos.avoscloud.im.v2;

public abstract class AVIMMessageHandler {
    public abstract void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
}
