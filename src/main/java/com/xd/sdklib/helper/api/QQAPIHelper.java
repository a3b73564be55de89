/*
 * Wraps one lazily made Tencent SDK object and one login listener that turns a QQ authorization
 * result into a platform sign-in. init must run before getQqApi returns anything but null, and
 * getLoginListener hands the listener to the caller for the QQ SDK to call back. On a non-empty
 * response the listener reads the token and openid and passes them to XDLoginService.getQQUser. On
 * error or cancel it clears XDPlatform.isIn3rdActivity and hides the progress bar.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    private static QQAPIHelper instance;
    private Tencent qqApi;

    /**
     * Creates the shared holder on the first call and returns that same object on every later
     * call.
     */
    private static QQAPIHelper getInstance() {
        if (instance == null) {
            instance = new QQAPIHelper();
        }

        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static Tencent getQqApi() {
        return getInstance().qqApi;
    }


    /**
     * A second call replaces the Tencent object made by the first one.
     */
    public static void init(Context ctx, String qq_appid) {
        getInstance().qqApi = Tencent.createInstance(qq_appid, ctx);
    }

    public static boolean isQQClientAvailable(Context context) {
        return true;
    }

    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }

    /**
     * As a field initializer this runs when the holder is constructed, so the listener exists as
     * soon as getInstance first returns.
     */
    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // Sign-in goes ahead only when nobody is logged in or the current user is a guest;
            // otherwise the result is dropped and the progress bar is left as it is.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {

                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "QQ");
                try {
                    // A response lacking access_token or openid throws JSONException: no login
                    // request is sent and the progress bar goes.
                    String qq_access_token = (String) values.get("access_token");
                    String openid = (String) values.get("openid");
                    XDLoginService service = new XDLoginService();
                    service.getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(), qq_access_token, openid, "app");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    XDPlatform.dismissProgressBar();
                }
            }
        }

        @Override
        public void onError(UiError e) {
            // The base method logs the error detail before the shared state is reset.
            super.onError(e);
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            Toast.makeText(XDPlatform._context, "授权失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            super.onCancel();
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    };


    /**
     * Filters out null or empty responses before handing a JSONObject to doComplete, so subclasses
     * never see an empty result; such a response ends the sign-in as onCancel does.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A null response goes through onCancel, which in the login listener also clears the
            // flag and hides the progress bar.
            if (null == response) {
                Log.d("返回为空", "登录失败");
                onCancel();
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            // An object with no keys, such as {}, ends the same way as a null response.
            if (null != jsonResponse && jsonResponse.length() == 0) {
                Log.d("返回为空", "登录失败");
                onCancel();
                return;
            }
            Log.d("登录成功", response.toString());
            doComplete(jsonResponse);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Log.d("error", "onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.d("取消", "onCancel: ");
        }
    }

}
