package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

/**
 * WeChat for one activity: login sends an auth request to the WeChat app, whose answer comes back
 * to the WeChat callback activity; without the app the web login opens.
 */
public class XDWxLoginUitl {
    private static Activity activity_;

    public XDWxLoginUitl(Activity activity) {
        activity_ = activity;
    }

    public static Activity getActivity_() {
        return activity_;
    }

    public void openWXLoginApk(String action, String orderId, Activity activity) {
        if ("login".equals(action)) {
            if (WXAPIHelper.getWxApi() == null) WXAPIHelper.getInstance().init(activity, XDCore.getWXAppId());
            if (!WXAPIHelper.getWxApi().isWXAppInstalled()) {
                XDView.openWebView("https://www.sdkvendor.example/oauth/weixin_login?twoauth=xdsdk&client_id="
                        + XDCore.getInstance().getAppId(), activity);
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "xdcompt";
            XDPlatform.isIn3rdActivity = true;
            XDPlatform.showProgressBar(activity);
            WXAPIHelper.getWxApi().sendReq(req);
        }
    }

    /** WeChat's answers arrive at the callback activity, not here. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
    }
}
