/* Part of the small working replacement of LeanCloud's IM API (see AVIMServer). */
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;

import java.util.List;

public interface AVIMConversationQueryCallback {
    void done(List<AVIMConversation> conversations, AVIMException e);
}
