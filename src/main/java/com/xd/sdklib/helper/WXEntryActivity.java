/*
 * Receives WeChat SDK callbacks: created and re-delivered intents go to IWXAPI.handleIntent, which
 * calls onResp. Share responses become success or failure calls on the registered share callback.
 * Auth responses start XDCore.wxLogin with the returned code when nobody is logged in or the user
 * is a guest, and otherwise call thirdAuthTimeout. The activity finishes after each response.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;
import com.xd.xdsdk.share.XDWXShare;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = WXEntryActivity.class.getSimpleName();
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id comes from XDCore, and the false argument turns off the SDK's signature
        // check.
        api = WXAPIFactory.createWXAPI(this, XDCore.getWXAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // With no share callback registered, the share result is dropped.
        if (resp instanceof SendMessageToWX.Resp) {
            if (XDWXShare.getWXShareCallback() != null) {
                // Error codes other than the three listed reach the share callback as a failure
                // with their code.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        XDWXShare.getWXShareCallback().onWXShareFailed("ERR_AUTH_DENIED");
                        Log.d("WeChat Share", "ERR_AUTH_DENIED");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        XDWXShare.getWXShareCallback().onWXShareFailed("ERR_USER_CANCEL");
                        Log.d("WeChat Share", "ERR_USER_CANCEL");
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        XDWXShare.getWXShareCallback().onWXShareSucceed();
                        break;
                    default:
                        XDWXShare.getWXShareCallback().onWXShareFailed("errCode " + resp.errCode);
                        break;
                }
            }
        }
        if (resp instanceof SendAuth.Resp) {
            // An auth result is handled only with no login or a guest user. Otherwise it is
            // dropped, and this activity closes all the same.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                // Denied, cancelled and unlisted codes only dismiss the progress bar; only ERR_OK
                // goes on to login.
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        XDPlatform.dismissProgressBar();
                        Log.d("微信登录", "ERR_AUTH_DENIED");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        XDPlatform.dismissProgressBar();
                        Log.d("微信登录", "ERR_USER_CANCEL");
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        String code = ((SendAuth.Resp) resp).code;
                        XDCore.getInstance().wxLogin(code, "app");
                        break;
                    default:
                        XDPlatform.dismissProgressBar();
                        break;
                }
            } else {
                // For a non-guest user who is already logged in, the code is not used;
                // thirdAuthTimeout is called instead.
                XDPlatform.thirdAuthTimeout();
            }
        }
        // Runs for share, auth and any other response type alike.
        finish();
    }
}
