package com.taptap.sdk;

import android.content.Context;

/**
 * The TapTap SDK's entry: the app's TapTap client id and context.
 */
public class TapTapSdk {
    private static String clientId = "";
    static Context context;

    public static void sdkInitialize(Context context, String clientId) {
        TapTapSdk.context = context.getApplicationContext();
        TapTapSdk.clientId = clientId;
    }

    public static String getClientId() {
        return clientId;
    }
}
