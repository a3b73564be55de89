/*
 * Drives WeChat login and pay through WXAPIHelper, setting up its API on first use. The activity
 * given to the constructor is kept in a static field; each new instance replaces it. Each pay
 * attempt that cannot reach WeChat, and each answer WeChat sends back, ends in payDone. payDone
 * closes the pay screen and tells the platform the purchase result.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;

import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat for one activity: login sends an auth request to the WeChat app, whose answer comes back
 * to the WeChat callback activity; without the app the web login opens. Pay sends the charge the
 * server made to WeChat, whose answer comes back through onActivityResultData.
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
            // The API is set up once, with the WeChat app id from XDCore, and reused after that.
            if (WXAPIHelper.getWxApi() == null) WXAPIHelper.getInstance().init(activity, XDCore.getWXAppId());
            if (!WXAPIHelper.getWxApi().isWXAppInstalled()) {
                // Without the WeChat app, login falls back to a web page that carries the app id,
                // and nothing is sent to WeChat.
                XDView.openWebView("https://www.sdkvendor.example/oauth/weixin_login?twoauth=xdsdk&client_id="
                        + XDCore.getInstance().getAppId(), activity);
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "xdcompt";
            // The flag and the progress bar are set before the request goes out; nothing in this
            // class resets them.
            XDPlatform.isIn3rdActivity = true;
            XDPlatform.showProgressBar(activity);
            WXAPIHelper.getWxApi().sendReq(req);
        } else if ("pay".equals(action)) {
            if (WXAPIHelper.getWxApi() == null) WXAPIHelper.getInstance().init(activity, XDCore.getWXAppId());
            if (!WXAPIHelper.getWxApi().isWXAppInstalled()) {
                Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
                // A missing WeChat app counts as a cancel.
                payDone(false);
                return;
            }
            PayReq req = new PayReq();
            try {
                // For pay, orderId holds the server's charge JSON, not an id. Its credential.wx
                // object must carry all seven fields, and a missing one ends the order as
                // cancelled.
                JSONObject wx = new JSONObject(orderId).getJSONObject("credential").getJSONObject("wx");
                req.appId = wx.getString("appId");
                req.partnerId = wx.getString("partnerId");
                req.prepayId = wx.getString("prepayId");
                req.nonceStr = wx.getString("nonceStr");
                req.timeStamp = wx.getString("timeStamp");
                req.packageValue = wx.getString("packageValue");
                req.sign = wx.getString("sign");
            } catch (JSONException e) {
                payDone(false);
                return;
            }
            // A false from sendReq also counts as a cancel. On true, the result comes later
            // through onActivityResultData.
            if (!WXAPIHelper.getWxApi().sendReq(req)) payDone(false);
        }
    }

    /** WeChat's answer to a payment, an opensdk response bundle, ends the pay screen's order. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Only intents that carry WeChat's response error code are handled; all other activity
        // results are ignored.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("_wxapi_baseresp_errcode")) {
            // ERR_OK (0) is success; any other code, a user cancel among them, is reported as
            // cancel.
            payDone(new PayResp(data.getExtras()).errCode == BaseResp.ErrCode.ERR_OK);
        }
    }

    private static void payDone(boolean paid) {
        // The pay screen closes before the platform hears the result.
        if (XDPayActivity.getInstance() != null) XDPayActivity.getInstance().finish();
        XDPlatform.getInstance().triggerPurchase(paid ? "success" : "cancel");
    }
}
