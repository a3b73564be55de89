package com.taptap.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taptap.sdk.board.AppBoardActivity;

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

    /** Opens the app's forum board. */
    public static void openTapTapForum(Activity activity, String appId) {
        activity.startActivity(new Intent(activity, AppBoardActivity.class).putExtra("app_id", appId));
    }

    /** Opens a forum page in the TapTap app, or the app's board when there is no TapTap app. */
    public static void openTapTapForum(Activity activity, String appId, String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            openTapTapForum(activity, appId);
        }
    }

    public static String getClientId() {
        return clientId;
    }
}
