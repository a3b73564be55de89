/*
 * Receives WeChat SDK results for the SDK's WeChat sign-in. Each incoming intent, the first or a
 * new one, is handed to an IWXAPI built with the app id from XDCore, which calls back onResp. A
 * share result is forwarded to the host package's own wxapi.YGEntryActivity when one resolves. An
 * auth result either times out third-party auth for a signed-in non-guest user or, on success,
 * passes the authorization code to XDCore's wxLogin with "app". Every path through onResp ends by
 * finishing this activity.
 */
package com.xd.byg.zenlelix.wxapi;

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
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

/**
 * SDK微信登录回调界面
 */
public class YGEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XDCore.getInstance();
        api = WXAPIFactory.createWXAPI(this, XDCore.getWXAppId(), false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so the share branch copies the extras of this newest
        // intent rather than the first one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 分享返回
        if (resp instanceof SendMessageToWX.Resp) {
            Intent intent = new Intent();
            // The target is named from the host app's package. If no such activity resolves, the
            // share result is dropped and only finish runs.
            String className = getPackageName() + ".wxapi.YGEntryActivity";
            intent.setClassName(getPackageName(), className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtras(getIntent());
                startActivity(intent);
            }
            finish();
        } else {
            if (resp instanceof SendAuth.Resp) {
                // 已登录的正式用户不再处理登录回调
                if (XDPlatform.isLoggedIn() && !XDUser.getUser().isGuester()) {
                    XDPlatform.thirdAuthTimeout();
                    finish();
                    return;
                }
                // Cleared before the error code is examined, so every auth outcome past the
                // signed-in check leaves the third-party state.
                XDPlatform.isIn3rdActivity = false;
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        XDPlatform.dismissProgressBar();
                        Log.d("微信登录", "ERR_AUTH_DENIED");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        XDPlatform.dismissProgressBar();
                        Log.d("微信登录", "ERR_USER_CANCEL");
                        break;
                    // Only this case carries a code and only this case leaves the progress bar up.
                    // The denied, cancelled and unknown codes each dismiss it.
                    case BaseResp.ErrCode.ERR_OK:
                        String code = ((SendAuth.Resp) resp).code;
                        XDCore.getInstance().wxLogin(code, "app");
                        break;
                    default:
                        XDPlatform.dismissProgressBar();
                        break;
                }
            }
            // Reached after an auth result and after any response type other than share or auth.
            finish();
        }

    }
}
