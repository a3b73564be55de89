/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer). */
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {
    public AVIMException(String message) {
        super(message);
    }
}
