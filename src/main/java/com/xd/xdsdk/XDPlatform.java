/*
 * Serves as the SDK's main entry point: one shared instance, with the host Context, app id, result
 * listener and view objects kept in static fields. Login, user-center, recharge, server-list and
 * payment calls are checked against XDUser's login state and then handed to the XDView dialog, the
 * XDStartView activity or the login, server and pay services. getInstance(Context, Boolean) must
 * run first, because it stores the Context and builds the views that most methods use. Two
 * main-looper Handlers move UI work onto the UI thread: one opens the pay activity, the other
 * shows toasts and the shared progress dialog.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.xd.sdklib.helper.ScreenObserver;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDSensorsAnalyticsProperties;
import com.xd.sdklib.helper.XDServerService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends XDCore and overrides its register, WeChat, QQ, guest and activity-result entry points.
 */
public class XDPlatform extends XDCore{
    /**
     * Set only by getInstance(Context, Boolean) and null until then; used to start activities and
     * to read the package name.
     */
    public static Context _context;

    /** Set while the user is away in a third-party app to sign in; its answer clears it. */
    public static boolean isIn3rdActivity = false;

    /**
     * What code on alert_mHandler for the recharge toast; 12345 shows the progress dialog and
     * 54321 dismisses it.
     */
    private final static int SHOWTOASE = 11111;
    private static ScreenObserver mScreenObserver = null;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    protected  volatile static  XDPlatform platform = null;
    /**
     * Rebuilt by getInstance(Context, Boolean) when missing or when isContextChanged reports a new
     * context; the same goes for rootDialog.
     */
    protected static XDStartView startDialog = null;
    protected static XDView rootDialog = null;
    private static String appid = "";
    private static String appkey = "";
    /**
     * Orientation last given to getInstance; Pay reuses it when it has to build the views itself.
     */
    private static Boolean isLandscape = false;
    private static OnResultListener lis ;
    /**
     * The single progress dialog shared by the Handler and the WithoutHandler methods; each
     * dismiss path sets it back to null.
     */
    private static Dialog mProgressDialog;
    public static Boolean isDirectApiLogin = false;
    public static Boolean pingpp_wx_status = false;
    public static Boolean hideWX = false;
    public  String currentServerName;
    public  String currentSid;
    public  String currentApp;
    /**
     * Holds only "register" or "login", as setLoginMethod allows no other value.
     */
    private String loginMethod = "login";
    public boolean forceLogin = true;
    private static Boolean hideVC = false;
    private static boolean hideGuester = true;
    /**
     * Cached WeChat helper, replaced whenever it was built for another activity than the caller's.
     */
    private static XDWxLoginUitl wxLoginUtil = null;
    // pay
    private static final Handler pay_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            JSONObject orderInfo = (JSONObject) msg.obj;
            XDPlatform.getInstance().openPayActivity(orderInfo);
        }
    };


    /**
     * msg.obj carries the Context for the toast and show cases; the dismiss message carries none,
     * and any exception thrown while showing or dismissing is printed rather than passed on.
     */
    private static final Handler alert_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;
            try {
                switch (msg.what) {
                    case SHOWTOASE:
                        Toast.makeText(context, "请前往手机客户端充值！", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    // Show the progress dialog: not indeterminate (false), and the user may cancel
                    // it (true).
                    case 12345:
                        mProgressDialog = ProgressDialog.show(
                                context, null, "加载中...",
                                false, true);
                        break;
                    case 54321:
                        // Dismisses only a dialog still on screen, then drops the reference so the
                        // next show starts from a clean state.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /** A log line of the SDK: its version and the message. */
    public static String buildMessage(String message) {
        return "[XDSDK " + getSDKVersion() + "] " + message;
    }

    /** The platform shows no countdown popup in this version, so there is none to clear. */
    public static void dismissCountTimePopSimple() {
    }

    public static boolean isLoggedIn() {
        return XDUser.hasLoggedin();
    }

    /**
     * On return to the SDK: a sign-in in a third-party app that never answered is given up.
     */
    public static void thirdAuthTimeout() {
        if (isIn3rdActivity) {
            isIn3rdActivity = false;
            dismissProgressBar();
        }
    }

    /**
     * Asks for the second step of a login (an SMS code) over the platform's view.
     */
    public void showTwoAuth(String uid, String phoneNumber, String username, String password) {
        rootDialog.showTwoAuth(uid, phoneNumber, username, password);
    }

    public void setHideGuester(boolean isHide){
        hideGuester = isHide;
    }

    public boolean isHideGuester(){
        return hideGuester;
    }

    public void setHideVC(boolean isHide){
        hideVC = isHide;
    }

    public boolean isHideVC(){
        return hideVC;
    }


    /**
     * 获取单例
     * @return
     */
    public static XDPlatform  getInstance(){
        if(platform == null){
            synchronized (XDPlatform.class){
                if(platform == null){
                    platform = new XDPlatform();
                }
            }
        }
        return platform;
    }


    /**
     * 初始化获取实例
     * @param context
     * @return
     */
    public static XDPlatform getInstance(Context context,Boolean is) {
        // Besides the singleton, stores the context and orientation on every call and rebuilds
        // rootDialog and startDialog only when they are missing or tied to another context.
        if(platform == null){
            synchronized (XDPlatform.class){
                if(platform == null){
                    platform = new XDPlatform();
                }
            }
        }
        _context = context;
        isLandscape = is;
        if(rootDialog == null || rootDialog.isContextChanged(context)){
            Log.i("XDView","rootDialog inistall");
            rootDialog = new XDView(context,is);
        }
        if(startDialog == null || startDialog.isContextChanged(context)){
            Log.i("XDStartView","startDialog inistall");
            startDialog = new XDStartView(context,is);
        }
        return platform;
    }

    /**
     *  添加全局回调（空实现）
     * @param notice
     */
    public static void addGlobalListener(XDNotification notice){

    }


    /**
     * Stores the listener and app id that the login checks read back through getLis and getAppid.
     */
    public static void set(OnResultListener lis ,String appId){
        XDPlatform.setLis(lis) ;
        XDPlatform.setAppid(appId) ;
    }

    /**
     * 校验用户重新登录
     */
    public void checkLoginUser(){
        // Reads the stored third-party token through XDViewCore.context_, not _context.
        XDthirdAccesstoken thirdtoken = new XDthirdAccesstoken (XDViewCore.context_);
        //Token 本地存储连接有效期内
        if(thirdtoken.isTokenValidate ( )){
            //有token则自动登陆
            thirdtoken.check ();
        }else {
            //无token则重新校验用户
            checkUser(XDPlatform.getLis());
        }
    }


    /**
     *  校验用户
     */

    public void checkUser(){
        checkUser(getLis());
    }

    /**
     * 校验用户
     */
    public void checkUser(boolean is) {
        XDLoginService as = new XDLoginService();
        // Passes the flag through to getUser with the static listener and app id.
        as.getUser(getLis(), getAppid(), appkey, is);
    }

    /**
     * 校验用户
     * @param lis 登录结果回调
     */
    public void checkUser(OnResultListener lis) {
        XDLoginService as = new XDLoginService();
        XDStoreToken token = new XDStoreToken(XDViewCore.context_);
        // A non-empty stored token, with no binding under way, resumes the session through
        // getUserByToken with an empty guest id; any other case runs the full getUser check.
        if (!token.getToken().equals("") && !XDView.isBinding) {
            as.getUserByToken(lis, "");
        } else {
            as.getUser(lis, appid, appkey);
        }
    }

    public void checkGuester(String guestId){
        // Resumes through getUserByToken like a token login, but with the given guest id and the
        // static listener.
        XDLoginService as = new XDLoginService();
        as.getUserByToken(XDPlatform.getLis(),guestId);
    }


    /**
     * 显示登录页面，未登录则清除本地token并跳转，否则直接回调无需登录
     *
     * @param lis 回调
     */
    public void openLogin(OnResultListener lis) {
        // When signed out, clears the stored token before starting XDStartView; when signed in,
        // only reports XD_ACTION_RET_LOGIN_NO_NEED to the listener passed in.
        if (!XDUser.hasLoggedin()) {
            XDStoreToken token = new XDStoreToken(XDViewCore.context_);
            token.cleanToken();
            Intent i = new Intent(_context, XDStartView.class);
            _context.startActivity(i);
        } else {
            lis.onResult(Constants.XD_ACTION_RET_LOGIN_NO_NEED,"");
        }
    }

    public void  openUserCenter() {
        // Does nothing when signed out, unlike openRecharge and openServer, which fall back to the
        // login view.
        if(XDUser.hasLoggedin()){
            rootDialog.showUserCenter();
        }

    }

    public void  openRecharge() {
        if(XDUser.hasLoggedin()){
            rootDialog.showRecharge();
        }else{
            rootDialog.showLogin();
        }

    }

    public void openServer() {
        if(XDUser.hasLoggedin()){
            rootDialog.showServerList();
        }else{
            rootDialog.showLogin();
        }
    }

    public void  gotoRecharge() {

        if(XDUser.hasLoggedin()){
            // Hands the user's start parameters to openUrlToRecharge.
            JSONObject startData = XDUser.getUser().getStartParams();
            XDLoginService.openUrlToRecharge(startData);
        }else{
            rootDialog.showLogin();
        }


    }

    public void gotoAlipayQRcode(String orderId){
        rootDialog.gotoAlipayQRcode(orderId);
    }




    public void logout(final XDNotification.Logout userNotice){
        // userNotice must not be null, as the wrapper calls its done() once the service finishes
        // logout.
        XDLoginService.logout( new XDNotification.Logout(){
            @Override
            public void done(){
                userNotice.done();
            }
        });
    }


    public void startGame(){
        // Starts with the user's default start parameters; a JSONException is printed and the game
        // start is skipped.
        JSONObject data = XDUser.getUser().getStartParams();
        try {
            startGameNotice(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void  startGameWithSelectedServer(JSONObject server){
        try {
            // Takes the start parameters for the server's "app", then overwrites sid, app and
            // servername and tags type "selectedserver"; e.g.
            // {"app":"a1","sid":"3","servername":"S3"} yields data with sid "3" and servername
            // "S3". Any of those keys missing throws JSONException, which is printed and nothing
            // starts.
            JSONObject data = XDUser.getUser().getStartParamByApp(server.getString("app"));
            data.put("sid",server.get("sid"));
            data.put("app",server.get("app"));
            data.put("servername",server.get("servername"));
            data.put("type","selectedserver");

            startGameNotice(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void startGameNotice(JSONObject data) throws JSONException {
        // All three keys must exist; a missing one throws before the history update and before
        // triggerStartGame.
        currentSid = data.getString("sid");
        currentApp = data.getString("app");
        currentServerName = data.getString("servername");
        Log.d("update",currentApp+currentSid);
        XDServerService.updateHistory(currentApp,currentSid);
        triggerStartGame(data);
    }

    public void  setLoginMethod(String method){
        // Any value other than "register" falls back to "login"; a null method throws
        // NullPointerException.
        if(method.equals("register")){
            loginMethod = method;
        }else{
            loginMethod = "login";
        }
    }

    /**
     * Empty here; being public and non-final, a subclass can override it to receive the start
     * data.
     */
    public void triggerStartGame(JSONObject data){

    }

    public void triggerLogout(JSONObject data) {

    }
    public void   triggerPurchase(String data) {
        // Reports to the listener held by XDCore's instance, not to this class's static lis.
        OnResultListener lis = XDCore.getInstance().getRetInfo();
        // "9000" reports success and also sends an analytics event with channel "alipay", result
        // "success" and "guest" or "official"; "8000" reports failure with "8000" as its message;
        // "success" and "cancel" map to success and cancel without analytics; anything else
        // reports failure with an empty message.
        if (data.equals("9000")) {
            lis.onResult(Constants.XD_PAYRESULT_SUCCESS,"");
            // Runs after the listener has been told, so an analytics error is printed and leaves
            // the reported result unchanged.
            try {
                JSONObject properties = new JSONObject();
                properties.put(XDSensorsAnalyticsProperties.PT_02,"alipay");
                properties.put(XDSensorsAnalyticsProperties.PT_03,"success");
                properties.put(XDSensorsAnalyticsProperties.PT_08,XDUser.getUser().isGuester()?"guest":"official");
                SensorsDataAPI.sharedInstance(_context).track(XDSensorsAnalyticsProperties.PT, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(data.equals("8000")){

            lis.onResult(Constants.XD_PAYRESULT_FAIL, "8000");
        }else if(data.equals("success")){

            lis.onResult(Constants.XD_PAYRESULT_SUCCESS, "");
        }else if(data.equals("cancel")){

            lis.onResult(Constants.XD_PAYRESULT_CANCEL, "");
        }else{
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "");
        }
    }

    /**
     * 打开登陆界面
     */

    public void openLogin() {
        // Unlike the listener overload, keeps the stored token and reports nothing when already
        // signed in.
        if (!XDUser.hasLoggedin()) {
            Intent i = new Intent(_context, XDStartView.class);
            _context.startActivity(i);
        }

    }


    public void openPayActivity(JSONObject orderInfo){
        // Sends the order as a JSON string in the "orderInfo" extra; nothing happens when signed
        // out.
        if (XDUser.hasLoggedin()) {
            Intent i = new Intent(_context,XDPayActivity.class);
            i.putExtra("orderInfo",orderInfo.toString());

            _context.startActivity(i);
        }
    }



    public void openLoginView() {

        if (!XDUser.hasLoggedin()) {
            rootDialog.showLogin();
        }
    }


    @Override
    public void openRegisterView(){
        rootDialog.showRegister_zf();
    }


    /**
     * Passes true to showQQLoginDirect, where loginWithQQ passes false.
     */
    public void openLoginViewAndQQ() {
        if (!XDUser.hasLoggedin()) {
            rootDialog.showQQLoginDirect(true);
        }
    }

    public void openWechatQRCode(){
        if (!XDUser.hasLoggedin()) {
            rootDialog.showWechatQRCode(true);
        }
    }



    public void  Pay(final Context ctx ,final Map<String, String> info) {
            // Builds the views first if no getInstance(Context, Boolean) call has done so, reusing
            // the stored orientation.
            if(rootDialog == null){
                getInstance(ctx,isLandscape);
            }
            // On an emulator set to XD_EMULATOR_NO_PAY, shows the toast through the handler and
            // reports cancel to the static listener instead of paying.
            if (XDCore.isEmulatorPay()
                    && XDCore.getEmulatorPayType() == XDCore.EmulatorPayType.XD_EMULATOR_NO_PAY) {
                Message msg = new Message();
                msg.what = SHOWTOASE;
                // _context is the context last given to getInstance(Context, Boolean), which may
                // differ from ctx.
                msg.obj = _context;
                alert_mHandler.sendMessage(msg);
                lis.onResult(Constants.XD_PAYRESULT_CANCEL,"");
            } else {
                final Message msg = new Message();
                // The string map becomes a JSONObject and is posted to pay_mHandler, so Pay can be
                // called from any thread.
                msg.obj = new JSONObject(info);
                pay_mHandler.sendMessage(msg);
            }
    }


    public static void getPingxxCharge(JSONObject param) {
        // Forwards to the XDPayActivity singleton.
        XDPayActivity.getInstance().getCharge(param);
    }

    /**
     *  发起支付宝支付
     */
    public void PayForAlipay(JSONObject orderInfo){

        // Converts the order to a string map, the form startAlipay takes.
        rootDialog.startAlipay(jsonToMap(orderInfo));

    }

    /**
     * Reads each value with getString, so {"amount":6} becomes "amount" mapped to "6"; a
     * JSONException stops the loop and returns the keys copied so far.
     */
    public static Map<String, String> jsonToMap(JSONObject jObject) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = jObject.keys();

        try {
            while( keys.hasNext() ){
                String key = (String) keys.next();
                String value = jObject.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static String getAppid() {
        return appid;
    }

    public static void setAppid(String appid) {
        XDPlatform.appid = appid;
    }

    public static  OnResultListener getLis() {
        return lis;
    }

    public static void setLis(OnResultListener lis) {
        XDPlatform.lis = lis;
    }


    /**
     * Posts to alert_mHandler, so it can be called from any thread; the dialog appears when the
     * main looper runs the message.
     */
    public static final void showProgressBar(Context context) {
        Message msg = new Message();
        msg.what = 12345;
        msg.obj = context;
        alert_mHandler.sendMessage(msg);
    }

    /**
     * Needs no context; it dismisses whatever dialog is stored when the message runs, and since
     * the same handler runs messages in order, it follows any earlier show request.
     */
    public static final void dismissProgressBar() {
        Message msg = new Message();
        msg.what = 54321;

        alert_mHandler.sendMessage(msg);

    }

    /**
     * Runs on the caller's thread, so it must be called on the UI thread, as ProgressDialog.show
     * requires.
     */
    public static final void showProgressBarWithoutHandler(Context context){
        mProgressDialog = ProgressDialog.show(
                context, null, "加载中...",
                false, true);
    }

    public static final  void dismissProgressBarWithoutHandler(){
        // Dismisses without checking isShowing, then clears the shared reference.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    public static Boolean getLandscape() {
        return isLandscape;
    }

    /**
     * Returns an empty string and logs an error when getInstance(Context, Boolean) has not yet set
     * _context.
     */
    public static String getPackageName(){
        String packagename = "";
        if (XDPlatform._context == null) {
            Log.e("error", "getPackageName : _context is null");
            return packagename;
        } else {
            packagename = XDPlatform._context.getPackageName();
            return packagename;
        }
    }

    @Override
    public void loginWithWX(Activity activity){
        // Reuses the helper only when it was built for this same activity; otherwise a new one
        // replaces it.
        if (XDPlatform.wxLoginUtil==null || XDWxLoginUitl.getActivity_() != activity){
            Log.d("SDKLib", activity.toString());
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        wxLoginUtil.openWXLoginApk("login","",activity);
    }

    public void payWithWX(Activity activity, String orderId){
        if (XDPlatform.wxLoginUtil==null || XDWxLoginUitl.getActivity_() != activity){
            Log.d("SDKLib", activity.toString());
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        // Uses the same per-activity cache as login, but opens WeChat in "pay" mode with the order
        // id and the XDPayActivity instance.
        wxLoginUtil.openWXLoginApk("pay",orderId,XDPayActivity.getInstance());
    }


    @Override
    public void onActivityResultData(int requestCode, int resultCode,Intent data){
        // The host activity must forward its onActivityResult here so that the WeChat helper
        // receives the result.
        XDWxLoginUitl.onActivityResultData(requestCode,resultCode,data);
    }


    @Override
    public void loginWithQQ(){
        rootDialog.showQQLoginDirect(false);
    }


    @Override
    public void loginWithGuester(){
        // Guest login is handled by startDialog, which exists only after getInstance(Context,
        // Boolean).
        startDialog.checkGuester();

    }

    public void getWxAppId(Context context){
        // Shows progress first; each callback below dismisses it, whether the request succeeds or
        // fails.
        showProgressBar(context);
        String url = "https://api.gameplatform.example/v1/user/get_weixin_appid" + "?client_id="+appid;

        XDHTTPService.get(url,null,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgressBar();
                try {
                    // Stores the WeChat app id only when the key is present and its text is not
                    // "null"; any exception while reading it is ignored and the stored id stays
                    // unchanged.
                    if(data.has("wx_appid") && !data.getString("wx_appid").equals("null")){
                        setWXAppId(data.getString("wx_appid"));
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable error) {
                dismissProgressBar();
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                dismissProgressBar();
            }
        });
    }

}
