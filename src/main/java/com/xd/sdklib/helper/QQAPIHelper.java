/*
 * Keeps a lazily created singleton holding the Tencent QQ API instance and the listener used for
 * QQ login; getQqApi returns null until init has run. The login listener first filters out empty
 * results through BaseUiListener. Only when nobody is logged in, or the user is a guest, does it
 * read the access token and openid and pass them to XDLoginService.getQQUser. Errors and cancels
 * clear XDPlatform's third-party flag and dismiss the progress bar. isQQClientAvailable checks for
 * the QQ app by scanning installed packages.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.xdsdk.XDPlatform;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {
    private Tencent qqApi;

    private static QQAPIHelper instance;

    /**
     * Created on first use, without locking.
     */
    private static QQAPIHelper getInstance() {
        if (instance == null) instance = new QQAPIHelper();
        return instance;
    }

    public static Tencent getQqApi() {
        return getInstance().qqApi;
    }

    // 向腾讯申请的APPID
    public static void init(Context ctx, String qq_appid) {
        // Each call replaces any earlier instance.
        getInstance().qqApi = Tencent.createInstance(qq_appid, ctx);
    }

    /**
     * 判断是否安装了手机QQ
     */
    public static boolean isQQClientAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Walks the installed package names and stops at the first exact match.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs and drops empty or null results, ending the sign-in as onCancel does; only non-empty
     * JSON reaches doComplete.
     */
    private class BaseUiListener implements IUiListener {
        public void onComplete(Object response) {
            if (null == response) {
                Log.d("返回为空", "登录失败");
                onCancel();
                return;
            }
            // A response that is not a JSONObject throws ClassCastException here.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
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

    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // When a non-guest user is already logged in, the result is ignored and
            // isIn3rdActivity and the progress bar are left as they were.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "QQ");
                try {
                    // A missing access_token or openid throws JSONException: no login request
                    // is made and the progress bar goes.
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
            // The parent only logs, so the flag reset, bar dismissal and toast here are what end
            // the attempt.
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

    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }
}
