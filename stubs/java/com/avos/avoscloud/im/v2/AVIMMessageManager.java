/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer): where the app registers its message handler. */
package com.avos.avoscloud.im.v2;

public class AVIMMessageManager {
    static AVIMMessageHandler handler;

    public static void registerDefaultMessageHandler(AVIMMessageHandler handler) {
        AVIMMessageManager.handler = handler;
    }
}
