/*
 * Holds one lazily made WeChat API object: init creates it for the app id and registers the app,
 * and getWxApi returns null before init.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAPIHelper {
    private static WXAPIHelper instance;
    private IWXAPI wxApi;

    public static IWXAPI getWxApi() {
        return getInstance().wxApi;
    }

    private static WXAPIHelper getInstance() {
        if (instance == null) {
            instance = new WXAPIHelper();
        }

        return instance;
    }

    public static void init(Context ctx, String wx_appid) {
        getInstance().wxApi = WXAPIFactory.createWXAPI(ctx, wx_appid, false);
        // Registration uses the same app id that the API object was created with.
        getInstance().wxApi.registerApp(wx_appid);
    }

}
