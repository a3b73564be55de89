/*
 * Plain stand-in for the QQ connect SDK (a sign-in service, not rebuilt here). There is no QQ app on
 * this device, so login answers the listener with an error; onActivityResultData hands a result that
 * the QQ app would have returned (extra "response", a JSON object) to the listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError("no QQ client for app " + appId));
        return -1;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || data.getStringExtra("response") == null) {
            listener.onCancel();
            return false;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("response")));
        } catch (JSONException e) {
            listener.onError(new UiError("bad response: " + e.getMessage()));
        }
        return true;
    }
}
