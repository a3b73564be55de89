/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer). */
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;

public class AVIMTextMessage extends AVIMMessage {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
