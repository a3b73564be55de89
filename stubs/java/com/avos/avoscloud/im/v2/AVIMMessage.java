/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer). */
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
    String from;

    public String getFrom() {
        return from;
    }
}
