/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer). */
package com.avos.avoscloud.im.v2;

public abstract class AVIMClientEventHandler {
    public abstract void onConnectionPaused(AVIMClient client);

    public abstract void onConnectionResume(AVIMClient client);

    public abstract void onClientOffline(AVIMClient client, int code);
}
