/*
 * Shows the SDK's login-choice dialog as a dimmed floating window, offering WeChat, QQ, XD account
 * and guest entries. onCreate records the activity in the static instance, initialises the WeChat
 * helper with the context_ set by a constructor, and measures the screen. It then builds one of
 * two variants: showLogin when XDCore reports emulator pay, otherwise showLoginWithGuester. Each
 * entry sends a Sensors Analytics event and either hands off to XDPlatform or opens a web view or
 * SDK login. Close and back report a cancel or account-switch failure through XDCore's result
 * callback, and QQ results come back through onActivityResult to loginListener.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.R;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDStartView extends Activity
{

    /**
     * Static context shared by all instances and the static helpers. Only the Context constructors
     * set it, and it keeps whatever context was passed last. onCreate, showCaptcha, checkGuester
     * and every tracking call read it.
     */
    public static Context 		context_ = null;
    /**
     * Refreshed from XDPlatform on each onCreate. It drives the swap in setScreenSize and picks
     * which axis the pivot logic checks.
     */
    protected static Boolean isLandscape = false;
    /**
     * Screen size in pixels, with width forced to the longer side when the app is landscape.
     */
    protected DisplayMetrics 	screenSize;
    protected LayoutInflater 	mInflater;
    protected float 	        scale;
    protected LinearLayout 		layout_start;
    /**
     * Used only by showWXLogin to run the progress-bar dismissal after a delay.
     */
    Handler handlerTimer = new Handler();
    /**
     * Compared with XDCore's configured WeChat app id in the guest layout. When they are equal,
     * XDPlatform.loginWithWX is used instead of showWXLogin.
     */
    public static String generalWxAppId = "YOUR_WX_APP_ID";

    /**
     * Overwritten by every constructor and by onCreate, so it holds the most recently constructed
     * or created object.
     */
    public static XDStartView instance = null;

    public XDStartView(){

    }

    public XDStartView(Context context)
    {
        context_ = context;
        instance = this;
    }

    /**
     * Behaves exactly like the one-argument constructor; the Boolean is not read.
     */
    public XDStartView(Context context, Boolean isBind)
    {
        context_ = context;
        instance = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set again here because the system creates the activity through the no-argument
        // constructor, which leaves instance untouched.
        instance = this;
        hideNavigationBar();
        isLandscape = XDPlatform.getLandscape();
        WXAPIHelper.getInstance().init(context_, XDCore.getInstance().getWXAppId());
        screenSize = setScreenSize(getDisplayMetrics(context_));
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The window takes XDView's window size passed through DensityUtil.dp2px. It is fully
        // opaque, with the content behind it dimmed by 0.3.
        p.height = DensityUtil.dp2px(context_, XDView.getXDWindowSize().heightPixels);
        p.width = DensityUtil.dp2px(context_, XDView.getXDWindowSize().widthPixels);
        p.alpha = 1.0f;
        p.dimAmount = 0.3f;
        getWindow().setAttributes(p);
        // dimAmount only takes effect once FLAG_DIM_BEHIND is set, so this flag is required for
        // the 0.3 dim.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Emulator-pay mode gets the variant with the guest button invisible, where every entry
        // hands off to XDPlatform. Otherwise the guest variant handles WeChat and QQ itself.
        if(XDCore.isEmulatorPay()){
            showLogin();
        }else{
            showLoginWithGuester();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears any progress bar left by showQQLogin or showWXLogin when the dialog leaves the
        // screen.
        XDPlatform.dismissProgressBarWithoutHandler();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected DisplayMetrics getDisplayMetrics(Context cx)
    {
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from this activity's default display, so the activity must already be
        // attached to its window.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        return dm;
    }

    /**
     * Swaps width and height in place only when the app is landscape but the display reports
     * portrait. For example, 1080x1920 becomes 1920x1080. Every other case passes through
     * unchanged.
     */
    private DisplayMetrics setScreenSize(DisplayMetrics size)
    {
        if (XDStartView.isLandscape && (size.widthPixels < size.heightPixels)) {
            int hold = size.widthPixels;
            size.widthPixels = size.heightPixels;
            size.heightPixels = hold;
        }

        return size;
    }

    /**
     * Compares references, so a distinct Context object counts as changed even if it wraps the
     * same app.
     */
    public boolean isContextChanged(Context context){
        if(context_ != context){
            return true;
        } else {
            return false;
        }
    }

    public static XDStartView getInstance(){
        return instance;
    }

    public static void showCaptcha(){
        // Uses the static context_, not this activity, to build the captcha.
        XDCaptcha captcha = XDCaptcha.getInstance(context_);
        captcha.show();
    }

    /**
     * Exceptions from finish are printed and swallowed. This lets the click handlers that call it
     * carry on to their XDPlatform hand-off.
     */
    @Override
    public void finish() {
        try{
            super.finish();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The guest button is hidden with INVISIBLE, so its space stays in the row. Every entry
     * finishes this activity before XDPlatform opens the next screen.
     */
    public void showLogin()
    {
        setContentView(R.layout.start_youke);
        float scale = XDView.getInstance().getTransformScale();
        layout_start = (LinearLayout)findViewById(R.id.startLayout);
        float offset;
        // The pivot is moved only when the window, converted to pixels, overflows the screen on
        // the short axis; otherwise the view's default centre pivot is kept. The pivot on that
        // axis is pulled back by the overflow. For example, a portrait screen 1080 px wide with a
        // 1200 px window gives offset 120 and pivotX = 540 - 120 = 420, with pivotY at half the
        // window height.
        if(isLandscape){
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels) {
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
                layout_start.setPivotY((screenSize.heightPixels) / 2 - (offset));
            }
        }else {
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels) {
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels;
                layout_start.setPivotX((screenSize.widthPixels) / 2 - (offset));
                layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);
            }
        }
        // Scale is applied after the pivot is fixed, so the layout shrinks around the adjusted
        // point.
        layout_start.setScaleX(scale);
        layout_start.setScaleY(scale);

        LinearLayout weixin = (LinearLayout)findViewById(R.id.weixin);
        LinearLayout qq = (LinearLayout)findViewById(R.id.qq);
        ImageButton xd = (ImageButton)findViewById(R.id.xd);
        ImageButton guest = (ImageButton)findViewById(R.id.youke);
        guest.setVisibility(View.INVISIBLE);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int id = v.getId();
                if (id == R.id.weixin){
                    // Finishing with no exit animation first means the screen opened by XDPlatform
                    // replaces this dialog without a visible transition.
                    XDStartView.this.finish();
                    XDStartView.this.overridePendingTransition(0,0);
                    XDPlatform.getInstance().openWechatQRCode();
                    // Tracking failures are printed and ignored so they never block the login that
                    // has already started.
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } else if(id == R.id.qq){
                    XDStartView.this.finish();
                    XDStartView.this.overridePendingTransition(0,0);
                    XDPlatform.getInstance().openLoginViewAndQQ();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "qq");
                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if(id == R.id.xd){
                    XDStartView.this.finish();
                    XDStartView.this.overridePendingTransition(0,0);
                    XDPlatform.getInstance().openLoginView();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        };
        weixin.setOnClickListener(listener);
        qq.setOnClickListener(listener);
        xd.setOnClickListener(listener);
        // Both variants share the same close-button handling.
        setUpCloseButton();
    }
    /**
     * Same window scaling as showLogin. Here WeChat and QQ run without finishing this activity,
     * and the guest button runs checkGuester.
     */
    protected void showLoginWithGuester() {
        setContentView(R.layout.start_youke);
        float scale = XDView.getInstance().getTransformScale();
        layout_start = (LinearLayout)findViewById(R.id.startLayout);
        float offset;
        if(isLandscape){
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels) {
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
                layout_start.setPivotY((screenSize.heightPixels) / 2 - (offset));
            }
        }else {
            if(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels) {
                offset = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels;
                layout_start.setPivotX((screenSize.widthPixels) / 2 - (offset));
                layout_start.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);
            }
        }
        layout_start.setScaleX(scale);
        layout_start.setScaleY(scale);

        ImageButton guest = (ImageButton)findViewById(R.id.youke);
        LinearLayout weixin = (LinearLayout)findViewById(R.id.weixin);
        LinearLayout qq = (LinearLayout)findViewById(R.id.qq);
        ImageButton xd = (ImageButton)findViewById(R.id.xd);
        // INVISIBLE keeps the WeChat entry's space in the layout.
        if(XDPlatform.hideWX)
            weixin.setVisibility(View.INVISIBLE);
        // This relies on the child order of start_youke: the sixth child is the bottom row, with
        // guest at index 0 and XD at index 1. The XD button is fetched before removeViewAt(0),
        // because the removal shifts it to index 0. Its left margin is zeroed so no gap is left
        // where the guest button was.
        if(XDPlatform.getInstance().isHideGuester()){
            LinearLayout layout_bottom = (LinearLayout)layout_start.getChildAt(5);
            ImageButton btnXD = (ImageButton)layout_bottom.getChildAt(1);
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) btnXD.getLayoutParams();
            margin.leftMargin = 0;
            layout_bottom.removeViewAt(0);
        }
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int id = v.getId();
                if (id == R.id.weixin){
                    // Without the WeChat app, login goes through a web page carrying the XD app id
                    // as client_id, and no tracking event is sent on that path.
                    if(!WXAPIHelper.getInstance().wxApi.isWXAppInstalled()){
                        XDView.openWebView("https://www.sdkvendor.example/oauth/weixin_login?twoauth=xdsdk&client_id="+ XDCore.getInstance().getAppId(), XDStartView.this);
                    }else{
                        // A configured id equal to generalWxAppId uses the platform's WeChat
                        // login. Any other id sends this activity's own SendAuth request.
                        if(XDCore.getInstance().getWXAppId().equals(generalWxAppId)){
                            XDPlatform.getInstance().loginWithWX(XDStartView.this);
                        }else {
                            showWXLogin();
                        }
                        try {
                            JSONObject properties = new JSONObject();
                            properties.put(XDSensorsAnalyticsProperties.LT_01, "wechat");
                            SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } else if(id == R.id.qq){
                    // QQ always goes through a web view in this variant, unlike showLogin, which
                    // hands QQ to XDPlatform.
                    XDView.openWebView("https://www.sdkvendor.example/oauth/qqwrap/true?scheme=jsios", XDStartView.this);
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "qq");
                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if(id == R.id.xd){
                    XDStartView.this.finish();
                    XDStartView.this.overridePendingTransition(0,0);
                    XDPlatform.getInstance().openLoginView();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "xd");
                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if(id == R.id.youke){
                    checkGuester();
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put(XDSensorsAnalyticsProperties.LT_01, "guest");
                        SensorsDataAPI.sharedInstance(context_).track(XDSensorsAnalyticsProperties.LT, properties);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        };
        guest.setOnClickListener(listener);
        weixin.setOnClickListener(listener);
        qq.setOnClickListener(listener);
        xd.setOnClickListener(listener);

        setUpCloseButton();
    }

    /**
     * GuestId returns an empty string when no guest id is stored. In that case a new guest user is
     * requested from XDLoginService with the platform listener; otherwise the stored id is checked
     * through XDPlatform.
     */
    public void checkGuester() {
        GuestId guester = new GuestId(context_, XDPlatform.getAppid());
        String user_id = guester.getGuestId();
        if(user_id.equals("")){
            XDLoginService service = new XDLoginService();
            service.getGuestUser(XDPlatform.getLis(),XDPlatform.getAppid());
        }else{
            XDPlatform.getInstance().checkGuester(user_id);
        }
    }

    /**
     * Posted by showWXLogin. It dismisses the progress bar and prints any exception rather than
     * letting it escape the handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                XDPlatform.dismissProgressBar();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Three outcomes are possible. With an empty WeChat app id, a toast shows and the id is
     * requested from XDPlatform. Without the WeChat app, a toast shows. Otherwise a SendAuth
     * request with scope snsapi_userinfo and state "xdcompt" is sent to WeChat.
     */
    public void showWXLogin(){
        if(XDCore.getInstance().getWXAppId().length() == 0){
            Toast.makeText(context_, "微信登录暂不可用，请重试！", Toast.LENGTH_SHORT).show();
            XDPlatform.getInstance().getWxAppId(this);
        }else{
            if(!WXAPIHelper.getInstance().wxApi.isWXAppInstalled()){
                Toast.makeText(context_, "请先安装微信客户端！", Toast.LENGTH_SHORT).show();
            }else{
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "xdcompt";
                WXAPIHelper.getInstance().wxApi.sendReq(req);
                // The progress bar is dismissed 10*1000 = 10000 ms later, whether or not WeChat
                // has answered.
                handlerTimer.postDelayed(runnable, 10*1000);
            }
        }

    }


    /**
     * Tencent client that showQQLogin calls login on.
     */
    private static Tencent mTencent;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Tencent login / app-bar request codes
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
        }
        // Every result is also passed to XDWxLoginUitl, whatever its request code, before the
        // default handling runs.
        XDWxLoginUitl.onActivityResultData(requestCode,resultCode,data);
        super.onActivityResult(requestCode,resultCode,data);
    }
    public void showQQLogin(){
        // The Tencent result returns through onActivityResult to loginListener; the progress bar
        // shown next is cleared by onStop.
        mTencent.login(this,"get_user_info,get_simple_userinfo",loginListener);
        XDPlatform.showProgressBar(this);
    }
    /**
     * Logs and drops null or empty JSON responses, and passes any other response to doComplete,
     * which subclasses override. Errors and cancels are only logged, so no result callback fires
     * for them.
     */
    private class BaseUiListener implements IUiListener{

        @Override
        public void onComplete(Object response) {
            if (null == response){
                Log.d("返回为空","登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0){

                Log.d("返回为空","登录失败");
                return;
            }
            Log.d("登录成功",response.toString());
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
            Log.d("取消", "onCancel: " );
        }
    }

    /**
     * Reads access_token and openid from the Tencent response and exchanges them for an XD user
     * through XDLoginService. A missing key throws JSONException, which is printed, and the login
     * then ends with no further call.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {

            try {
                String qq_access_token = (String)values.get("access_token");
                String openid = (String)values.get("openid");
                XDLoginService service = new XDLoginService();
                service.getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(),qq_access_token,openid);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    protected void setUpCloseButton()
    {
        // The close button cancels the login.
        ImageButton close = (ImageButton)findViewById(R.id.close);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int id = v.getId();
                if (id == R.id.close){
                    Constants result = null;
                    // During an account switch the flag is reset and ACCOUNTSWITCH_FAIL is
                    // reported; otherwise LOGIN_CANCEL is reported.
                    if(XDCore.isAccountSwitch()){
                        XDCore.resetAccountSwitch();
                        result = Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL;
                    }else{
                        result = Constants.XD_ACTION_RET_LOGIN_CANCEL;
                    }

                    // The activity finishes before the result callback runs, so the caller
                    // receives the result after the dialog is gone.
                    XDStartView.this.finish();
                    XDStartView.this.overridePendingTransition(0,0);
                    if (null != result){
                        XDCore.getInstance().getRetInfo().onResult(result, "");
                    }
                }
            }
        };

        close.setOnClickListener(listener);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus can bring the navigation bar back, so the immersive flags are applied again
        // each time focus returns.
        if (hasFocus){
            hideNavigationBar();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // As with the close button: during an account switch the flag is cleared and the switch
        // fails.
        boolean switching = XDCore.isAccountSwitch();
        // The reset runs in both cases here, while the close button resets only when a switch is
        // in progress.
        XDCore.resetAccountSwitch();
        XDCore.getInstance().getRetInfo().onResult(switching ? Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL
                : Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar()
    {
        int currentVersion = Build.VERSION.SDK_INT;
        // From KitKat on, sets immersive sticky flags that hide the navigation bar through the
        // window's layout params. Older versions are left unchanged.
        if (currentVersion >= Build.VERSION_CODES.KITKAT)
        {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            this.getWindow().setAttributes(params);
        }
    }
}
