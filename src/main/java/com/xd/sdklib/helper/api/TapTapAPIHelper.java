/*
 * Enum singleton holding the TapTap callback manager and one login callback. init must run first:
 * it starts the SDK with the application context and creates the callback manager, which is null
 * until then. On success the callback sends the token fields to XDLoginService.getTapTapUser; on
 * cancel or error it clears XDPlatform.isIn3rdActivity and hides the progress bar. The other
 * getters return the SDK's current login manager, access token and profile.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

public enum TapTapAPIHelper {
    INSTANCE;
    private CallBackManager callbackManager;
    /**
     * Made with the enum constant, so every getCallback call returns this same callback object.
     */
    private TapTapLoginCallback<LoginResponse> callback = new TapTapCallback();

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    public CallBackManager getCallbackManager() {
        return this.callbackManager;
    }

    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public Profile getProfile() {
        return Profile.getCurrentProfile();
    }

    public TapTapLoginCallback<LoginResponse> getCallback() {
        return this.callback;
    }

    public static void init(Context ctx, String appid) {
        TapTapSdk.sdkInitialize(ctx.getApplicationContext(), appid);
        // Each call creates a new callback manager and replaces the one from any earlier call.
        INSTANCE.callbackManager = CallBackManager.Factory.create();
    }

    public static void forum(Activity ctx, String appid) {
        TapTapSdk.openTapTapForum(ctx, appid);
    }

    private class TapTapCallback implements TapTapLoginCallback<LoginResponse> {
        @Override
        public void onSuccess(LoginResponse loginResponse) {
            // Sign-in is sent only when nobody is logged in or the user is a guest; otherwise the
            // result is dropped and the progress bar is left as it is.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "TapTap");
                XDLoginService service = new XDLoginService();
                service.getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(), loginResponse.token.mac_key, loginResponse.token.kid, loginResponse.token.token_type, loginResponse.token.access_token, loginResponse.token.mac_algorithm, "app");
            }
        }

        @Override
        public void onCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }

        @Override
        public void onError(Throwable throwable) {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    }

}
