/*
 * Static entry point that a game calls to start the SDK, log in, log out, switch accounts, pay and
 * read the current user; most work is passed on to XDPlatform and XDUser. Every outcome reaches
 * the game through one static OnResultListener that setCallback stores, and no call checks it for
 * null, so setCallback must come before initSDK and before any other call. initSDK stores the app
 * id that the analytics setup, WeChat login and payment read later, and it fetches a server config
 * that can set a package-mismatch flag. While that flag is set, Login, logout and accountSwitch
 * only log an error and return.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdk.ActivityManager;
import com.xd.sdklib.R;
import com.xd.sdklib.helper.WXAPIHelper;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * SDK统一功能入口实现
 *
 */
public class XDCore {
    static public final String SOURCE = "";

    /**
     * Empty until initSDK passes its server_id through goonInitSDK; payment requests and the
     * analytics super property carry this value.
     */
    private static String appid = "";

    public static final String OAUTHHOST = "https://api.xd.com/v1";
    public static final String HOST = "http://www.xd.com";
    public static final String ucentBbs_text = "将神论坛";
    public static final String ucentBbs_src = "http://bbs.xd.com/forum.php";
    public static final String ucentWeb_text = "将神官网";
    public static final String ucentWeb_src = "http://js.xd.com/";
    public static final String gameName = "js";
    public static final String gameNameClient = "jsandroid";
    public static final String gameDisplayName = "将神";
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    protected static volatile XDCore platform = null;
    public String currentApp;
    public String currentSid;
    public String currentServerName;

    public boolean forceLogin = true;
    /**
     * Shared by every caller, because initSDK, the login service and the wrapper from getRetInfo
     * all report through this one reference.
     */
    private static OnResultListener lis;
    private static boolean isAccountSwitch = false;
    /**
     * Becomes true after the first answer to the config request, so INIT_SUCCESS fires at most
     * once even if initSDK runs again.
     */
    private static boolean isInited = false;
    private static boolean isAlipayEmulator = false;
    public static final int logo_name = R.drawable.xd_logo_portrait;
    /**
     * Read through getEmulatorPayType; setEmulatorPay changes it only when given a non-null value.
     */
    private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;
    private static String wxAppId = "";
    protected static boolean showWelcome = true;

    /**
     * Server, config endpoint and debug mode that initSensorsAnalytics passes to the analytics
     * library.
     */
    final String SA_SERVER_URL = "https://sc.tapdb.net:4006/sa";
    final String SA_CONFIGURE_URL = "https://sc.tapdb.net:4006/config/";
    final SensorsDataAPI.DebugMode SA_DEBUG_MODE = SensorsDataAPI.DebugMode.DEBUG_OFF;

    /**
     * 包名是否错误
     */
    private static boolean isBundleIdError = false;

    /**
     * Plain concatenation with no separator added, so getSiteURL("/news") gives HOST followed by
     * "/news".
     */
    public static String getSiteURL(String uri) {
        return HOST + uri;
    }

    /**
     * Uses XDPlatform._context, so XDPlatform.getInstance must already have been called with an
     * activity, as initSDK does first.
     */
    public void setWXAppId(String wxid) {
        wxAppId = wxid;
        WXAPIHelper.getInstance().init(XDPlatform._context, wxid);
    }

    public static String getWXAppId() {
        return wxAppId;
    }

    public static XDCore getInstance() {
        if (null == platform) {
            synchronized (XDCore.class) {
                if (null == platform)
                    platform = new XDCore();
            }
        }
        return platform;
    }

    public boolean isLogined() {
        return XDUser.hasLoggedin();
    }

    /**
     * The login service reports its result to the listener and app id held at the moment of this
     * call.
     */
    public void wxLogin(String code, String source) {
        XDLoginService loginService = new XDLoginService();
        loginService.getWXUser(lis, appid, code);
    }

    public void setCallback(OnResultListener callback) {
        lis = callback;
    }

    public String getAppId() {
        return appid;
    }

    /**
     * <p>
     * Description:进入sdk初始化 方法<br>
     * </p>
     *
     * @param server_id 应用id（client_id）
     * @param aOrientation 为横竖屏的方向： 值为0-横屏|其他值-竖屏
     */
    @SuppressLint("InlinedApi")
    public void initSDK(Activity mActivity, String server_id, int aOrientation) {
        // The listener is handed to XDPlatform here, so a callback set later is not what
        // XDPlatform received.
        XDPlatform.set(lis, server_id);
        // Only 0 selects sensor landscape; any other value, such as 1 or -1, selects sensor
        // portrait.
        if (aOrientation == 0) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Must run before showProgressBar and setWXAppId below, because both read
        // XDPlatform._context.
        XDPlatform.getInstance(mActivity, (aOrientation == 0));
        ActivityManager.getInstance().addActivity(mActivity);
        // Sets appid before initSensorsAnalytics, so the registered super property carries the
        // real id.
        goonInitSDK(server_id, aOrientation);
        initSensorsAnalytics(mActivity);
        XDPlatform.showProgressBar(XDPlatform._context);
        XDHTTPService.get(OAUTHHOST + "/user/get_weixin_appid?client_id=" + server_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                XDPlatform.dismissProgressBar();
                try {
                    // The server may send the text "null", which is treated like a missing field.
                    if (obj.has("wx_appid") && !obj.getString("wx_appid").equals("null")) {
                        setWXAppId(obj.getString("wx_appid"));
                    }
                    // If the returned package id differs from the running package, init fails and
                    // the method returns without setting isInited, so a later initSDK can report
                    // again.
                    if (obj.has("appstore_bid") && !obj.getString("appstore_bid").equals("null") && !obj.getString("appstore_bid").equals(XDPlatform.getPackageName())) {
                        isBundleIdError = true;
                        lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "");
                        Log.e("SDKLib", "包名错误，请联系心动平台同学（带上一瓶红牛）！");
                        return;
                    }
                    if (obj.has("pingpp_wx_status")) {
                        XDPlatform.pingpp_wx_status = obj.getBoolean("pingpp_wx_status");
                    }
                } catch (Exception e) {
                }
                // Also reached after any exception in the try block, so a bad field still ends in
                // INIT_SUCCESS.
                if (!isInited) {
                    lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                }
                isInited = true;
            }

            // A failed request still reports INIT_SUCCESS once; wxAppId stays empty and the
            // package check is skipped.
            @Override
            public void onFailure(Throwable e) {
                XDPlatform.dismissProgressBar();
                if (!isInited) {
                    lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                }
                isInited = true;
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.dismissProgressBar();
                if (!isInited) {
                    lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                }
                isInited = true;
            }
        });
    }

    private void goonInitSDK(String aAppid, int aOrientation) {
        appid = aAppid;
    }

    /**
     * The first call sets up the shared analytics instance; the second fetches it and registers
     * xd_appid as a super property, which the library adds to each later event.
     */
    private void initSensorsAnalytics(Activity mActivity) {
        SensorsDataAPI.sharedInstance(mActivity, SA_SERVER_URL, SA_CONFIGURE_URL, SA_DEBUG_MODE);
        try {
            JSONObject properties = new JSONObject();
            properties.put("xd_appid", appid);
            SensorsDataAPI.sharedInstance(mActivity).registerSuperProperties(properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when no user is logged in.
     */
    public String getUserId() {
        if (!isLogined())
            return "";
        XDUser mUser = XDUser.getUser();
        return mUser.getID();
    }

    public void logout(Context ctx, int key) {
        if (isBundleIdError) {
            Log.e("SDKLib", "包名错误，请联系平台同学（带上一瓶红牛）！");
            return;
        }
        // Local user data is cleared first, so the hasLoggedin check in done only sees a user if
        // the platform logout restored one.
        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {
            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    lis.onResult(Constants.XD_ACTION_RET_LOGOUT_FAIL, "");
                } else {
                    lis.onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                }
            }
        });
    }

    /**
     * Does nothing and reports nothing when no user is logged in.
     */
    public void enterPlatform(Context ctx) {
        if (isLogined()) {
            XDPlatform.getInstance().openUserCenter();
            lis.onResult(Constants.XD_ACTION_RET_PLATFORM_ENTER, "");
        }
    }

    public void showToolBar(int place) {
    }

    public void hideToolBar() {
    }

    public void accountSwitch(Context ctx) {
        if (isBundleIdError) {
            Log.e("SDKLib", "包名错误，请联系平台同学（带上一瓶红牛）！");
            return;
        }
        // The flag stays true until the login flow reads it with isAccountSwitch and clears it
        // with resetAccountSwitch; here it is reset only when the logout fails.
        isAccountSwitch = true;
        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {
            @Override
            public void done() {
                // If a user is still present after logout, the switch is cancelled and the flag is
                // cleared before the failure is reported.
                if (XDUser.hasLoggedin()) {
                    isAccountSwitch = false;
                    lis.onResult(Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL, "");
                } else {
                    XDPlatform.getInstance().openLogin();
                }
            }
        });
    }

    /**
     * The game gets EXIT_PAGE before the activity finishes; ctx must be an Activity or the cast
     * throws ClassCastException.
     */
    public void exit(Context ctx) {
        lis.onResult(Constants.XD_ACTION_RET_EXIT_PAGE, "游戏退出");
        ((Activity) ctx).finish();
    }

    public void pause() {
    }

    public void onDestroy(Context ctx) {
    }

    public void Login(Context ctx, int key) {
        if (isBundleIdError) {
            Log.e("SDKLib", "包名错误，请联系平台同学（带上一瓶红牛）！");
            return;
        }
        // The login result arrives later through the listener, not from this method.
        XDPlatform.getInstance().checkLoginUser();
    }

    /**
     * <p>
     * Description:生成订单号<br>
     * </p>
     */
    public String getOrderId() {
        // A 36-character UUID minus its four dashes gives 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void payForProduct(Context ctx, Map<String, String> orderInfo) {
        if (!isLogined()) {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "login first");
            Log.v("XDSDK::payForProduct", "login first");
            return;
        }
        int productamount;
        int cash;
        try {
            // A missing key passes null to Integer.valueOf, which throws NumberFormatException and
            // is reported as a parameter error.
            cash = Integer.valueOf(orderInfo.get("Product_Price"));
            productamount = Integer.valueOf(orderInfo.get("Product_Count"));
            // Zero or negative price or count is rejected, for example Product_Count "0".
            if (cash <= 0 | productamount <= 0) {
                lis.onResult(Constants.XD_PAYRESULT_FAIL, "参数错误");
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "参数错误");
            return;
        }

        Map<String, String> requestParams = new HashMap<String, String>();
        // Total sent is price times count, so price "600" and count "2" give amount "1200".
        requestParams.put("amount", String.valueOf(cash * productamount));
        requestParams.put("appid", appid);
        // When the caller gives no OrderId, a fresh 32-character id from getOrderId is used.
        if (orderInfo.get("OrderId") == null) {
            requestParams.put("orderid", this.getOrderId());
        } else {
            requestParams.put("orderid", orderInfo.get("OrderId"));
        }
        // Optional fields are copied under lowercase keys only when present, so absent ones are
        // left out of the request rather than sent empty.
        if (orderInfo.get("EXT") != null) {
            requestParams.put("ext", orderInfo.get("EXT"));
        }
        if (orderInfo.get("Sid") != null) {
            requestParams.put("sid", orderInfo.get("Sid"));
        }
        if (orderInfo.get("Role_Id") != null) {
            requestParams.put("role_id", orderInfo.get("Role_Id"));
        }
        if (orderInfo.get("Product_Id") != null) {
            requestParams.put("product_id", orderInfo.get("Product_Id"));
        }
        if (orderInfo.get("Product_Name") != null) {
            requestParams.put("product_name", orderInfo.get("Product_Name"));
        }
        // The payment result is reported later by XDPlatform, not here.
        XDPlatform.getInstance().Pay(ctx, requestParams);
    }

    /**
     * Returns an empty string when no user is logged in.
     */
    public String getAccessToken() {
        if (!isLogined())
            return "";
        XDUser mUser = XDUser.getUser();
        return mUser.getToken();
    }

    public static boolean isInited() {
        return isInited;
    }

    public static String getSDKVersion() {
        return "V1.2.2";
    }

    public static final boolean isAccountSwitch() {
        return isAccountSwitch;
    }

    /**
     * An assignment evaluates to the assigned value, so this always returns false after clearing
     * the flag.
     */
    public static final boolean resetAccountSwitch() {
        return isAccountSwitch = false;
    }

    public static final boolean isEmulatorPay() {
        return isAlipayEmulator;
    }

    /**
     * @param emulatorPayType 模拟支付类型，为null时保持原设置
     */
    public void setEmulatorPay(EmulatorPayType emulatorPayType) {
        // The flag is set to true whatever the argument is, and no method in this class sets it
        // back to false.
        isAlipayEmulator = true;
        if (emulatorPayType != null) {
            setEmulatorPayType(emulatorPayType);
        }
    }

    /**
     * <p>
     * Description:游客登录<br>
     * </p>
     */
    public void loginWithGuester() {
        XDPlatform.getInstance().loginWithGuester();
    }

    public void loginWithWX(Activity mActivity) {
        XDPlatform.getInstance().loginWithWX(mActivity);
    }

    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDPlatform.getInstance().onActivityResultData(requestCode, resultCode, data);
    }

    public void loginWithQQ() {
        XDPlatform.getInstance().loginWithQQ();
    }

    public void loginWithXD() {
        XDPlatform.getInstance().openLoginView();
    }

    /**
     * Returns false when no user is logged in, before XDUser.getUser is reached.
     */
    public boolean isBinded() {
        if (!isLogined())
            return false;
        XDUser mUser = XDUser.getUser();
        return mUser.isBinded();
    }

    public void hideWX() {
        // Only sets the flag; XDPlatform reads it.
        XDPlatform.hideWX = true;
    }

    public void setCustomLogin() {
        XDPlatform.isDirectApiLogin = true;
    }

    public void openRegisterView() {
        // Clears the local user before the register view opens, so the new account does not start
        // on top of an old session.
        XDUser.logout();
        XDPlatform.getInstance().openRegisterView();
    }

    /**
     * The wrapper reads lis each time onResult runs, so a later setCallback also changes where it
     * forwards.
     */
    public final OnResultListener getRetInfo() {
        return new OnResultListener() {
            @Override
            public void onResult(Constants retState, String msg) {
                lis.onResult(retState, msg);
            }
        };
    }

    public static EmulatorPayType getEmulatorPayType() {
        return emulatorPayType;
    }

    public static void setEmulatorPayType(EmulatorPayType emulatorPayType) {
        XDCore.emulatorPayType = emulatorPayType;
    }

    /**
     * The emulator payment mode; XD_EMULATOR_WITH_PAY is the default in emulatorPayType.
     */
    public static enum EmulatorPayType {
        XD_EMULATOR_WITH_PAY, XD_EMULATOR_NO_PAY
    }
}
