/*
 * Small working replacement of LeanCloud's IM API (no registry serves it): one in-process service,
 * AVIMServer, stands behind every client. initialize sets that service up with the app's keys.
 */
package com.avos.avoscloud;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMServer;

public class AVOSCloud {
    public static void initialize(Context context, String appId, String appKey) {
        AVIMServer.setUp(appId, appKey);
    }
}
