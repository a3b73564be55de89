/*
 * Builds a dialog-based SDK UI: a fixed-size content area inside a transparent dialog, which the
 * setView methods swap between login, server list, recharge, order history and embedded web
 * screens. Construction sizes the window from a fixed design size for each orientation, shrinks it
 * on phones, and stores the context in a static field. The static helpers, alerts and layout
 * builders all reuse that field, so the most recently constructed instance's context is the one in
 * effect. Server-list screens place buttons absolutely, using a running vertical cursor, and store
 * each server in the button tag for one shared click listener. Payment flows create an order, have
 * it signed, run the Alipay PayTask on a worker thread and post the raw result back to mHandler on
 * the UI thread, which closes the pay activity and reports the outcome.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract dialog base for the SDK screens. context_ and isLandscape are static, so every instance
 * shares them and each new construction overwrites them.
 */
public abstract class XDViewCore extends Dialog implements XDViewIF {

    /**
     * Message codes for mHandler; gotoAlipay posts RQF_PAY with the raw PayTask result string as
     * msg.obj.
     */
    private static final int RQF_PAY = 1;
    private static final int RQF_LOGIN = 2;

    /**
     * Set by every constructor and read by all static helpers. getDisplayMetrics and gotoAlipay
     * cast it to Activity, so it must be an Activity.
     */
    public static Context context_;
    /**
     * Written by goonInit before setScreenSize and getXDWindowSize read it; a later instance built
     * with another orientation changes the window size that both of those methods return.
     */
    protected static Boolean isLandscape = false;
    /**
     * Array of server objects carrying "sname", "sid" and "app"; element 0 is shown as the current
     * server. setServerList does nothing while this or `all` is null.
     */
    protected JSONArray history = null;
    /**
     * Server catalogue; the arrays under keys "jsandroid" and "js" become the second and third
     * groups of the server list.
     */
    protected JSONObject all = null;
    protected DisplayMetrics screenSize;
    protected LayoutInflater mInflater;
    protected LinearLayout dialogLayout;
    /**
     * Set by the checkUserPlayed callback in alipayReady for the selected server; submitAlipay and
     * submitLiquan proceed only when it is true and otherwise show a no-role notice.
     */
    protected Boolean isSubmit = false;
    /**
     * Recharge amount in yuan, kept as a string; the fee spinner overwrites it and submitAlipay
     * reads it at click time.
     */
    protected String alifee = "100";
    /**
     * Only the depth of this stack matters: PUSH adds an element, POP removes one and plays the
     * back animation only when one was there, and dismiss empties it.
     */
    protected Stack<R.integer> animStack;
    /**
     * setServerList dismisses it unconditionally, so it must be assigned before that method runs.
     */
    protected ProgressDialog progressDialog;
    /**
     * Multiplier for the server-list layout math; every pixel value there is computed as
     * (int)(units * scale + 0.5f), which rounds to the nearest pixel.
     */
    protected float scale;
    /**
     * Maps each titled server group to its data array; the entry is replaced each time
     * addAGroupToView draws that group.
     */
    private JSONObject subMenu = new JSONObject();

    /**
     * Server-button grid in design units before scaling: three buttons per row, each 143 by 31
     * with 4 between, so the columns start at x = 0, 147 and 294.
     */
    private final Integer MAX_PER_LINE = 3;
    private final Integer BUTTON_WIDTH = 143;
    private final Integer BUTTON_HEIGHT = 31;
    private final Integer BUTTON_SPACING = 4;
    private final Integer LEFT_BASE = 0;
    /**
     * Vertical layout cursor in design units. It starts at 50 on the main list, leaving room for
     * the current-server row, and at 0 on a "more" list; it grows by 25 after a group title and by
     * 38 per button row.
     */
    private Integer containerHeight = 50;
    private final Integer liquanHeight = 100;
    /**
     * Last order returned by createNewOrder, replaced on each order.
     */
    JSONObject orderInfo_ = null;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's looper; this
     * lets the PayTask worker thread hand its result back for toasts and activity calls.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Result parses the raw PayTask string; getResult yields the status code that the
            // branches below compare.
            Result result = new Result((String) msg.obj);
            String meg = null;

            switch (msg.what)
            {
                case RQF_PAY:
                    meg =  result.getResult();
                    // Status "9000" is treated as success. Every other code finishes the pay
                    // activity and reports "cancel" to the platform, with "8000" shown as result
                    // pending and anything else as failure.
                    if(meg.equals("9000")){
                        // overridePendingTransition(0, 0) right after finish closes the pay
                        // activity without an exit animation.
                        XDPayActivity.getInstance().finish();
                        XDPayActivity.getInstance().overridePendingTransition(0, 0);
                        meg = "充值成功";
                        XDPlatform.getInstance().triggerPurchase("9000");
                    }
                    else{
                        XDPayActivity.getInstance().finish();
                        XDPayActivity.getInstance().overridePendingTransition(0, 0);
                        XDPlatform.getInstance().triggerPurchase("cancel");
                        System.out.println("支付宝关闭充值界面");
                        if(meg.equals("8000"))
                        {
                            meg = "充值结果确认中";
                        }
                        else
                        {
                            meg = "充值失败";
                        }
                    }
                    // The toast text is one of the three messages chosen above and is shown in
                    // every RQF_PAY case.
                    Toast.makeText(context_, meg, Toast.LENGTH_SHORT).show();
                    break;

                case RQF_LOGIN:
                    // The login result text is shown as returned, without mapping.
                    meg = result.getResult();
                    Toast.makeText(context_, meg, Toast.LENGTH_SHORT).show();

                    break;

            }
        };
    };

    /**
     * Uses the SDK dialog style and portrait sizing; both constructors share goonInit.
     */
    @SuppressLint("InflateParams")
    public  XDViewCore(Context context) {
        super(context,com.xd.sdklib.R.style.dialog);
        goonInit(context,false);
    }
    @SuppressLint("InflateParams")
    public  XDViewCore(Context context,Boolean landscape) {
        super(context,com.xd.sdklib.R.style.dialog);
        goonInit(context,landscape);
    }

    /**
     * Order matters: isLandscape is set before setScreenSize and getXDWindowSize read it, and
     * context_ is set before the inflater and dp conversions use it.
     */
    @SuppressLint("NewApi")
    private void goonInit(Context context,Boolean landscape){

        // The transparent window background makes the inflated layout the only visible frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        animStack = new Stack<R.integer>();
        isLandscape = landscape;
        // Metrics come from the passed Activity and are swapped to landscape order when needed, so
        // the later overflow checks compare like with like.
        screenSize = setScreenSize(getDisplayMetrics(context));

        Log.v("log", "screenSize = " + screenSize.toString());

        context_ = context;
        mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layoutall = (LinearLayout) mInflater.inflate(
                com.xd.sdklib.R.layout.dialoglayout, null);

        dialogLayout = (LinearLayout) layoutall.findViewById(com.xd.sdklib.R.id.dialoglayout);
        // Converts the fixed design size to pixels. For example, the 577 by 390 landscape size at
        // density 2 gives about 1154 by 780 px.
        dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(
                DensityUtil.dp2px(context_, XDViewCore.getXDWindowSize().widthPixels),
                DensityUtil.dp2px(context_, XDViewCore.getXDWindowSize().heightPixels)));


        setContentView(layoutall);
        // Hidden again in onWindowFocusChanged, because the system can show the bar after focus
        // changes.
        hideNavigationBar();

        // ADJUST_PAN pans the window when the keyboard opens instead of resizing the fixed-size
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window gets the same pixel size as the content, so the scaling below happens inside
        // a window that keeps its full design size.
        lp.height = DensityUtil.dp2px(context_,XDViewCore.getXDWindowSize().heightPixels);
        lp.width = DensityUtil.dp2px(context_,XDViewCore.getXDWindowSize().widthPixels);
        lp.dimAmount = 0.3f; //设置灰色背景的透明度
        getWindow().setAttributes(lp);

        // Phones get 2/3 and pads get 1. The scale applies around the layout's default centre
        // pivot, so the content shrinks toward the middle of the unscaled window.
        float scale = getTransformScale();
        dialogLayout.setScaleX(scale);
        dialogLayout.setScaleY(scale);

        // When the window is taller than a landscape screen, the content scrolls down by half the
        // overflow to stay centred. For example, a 780 px window on a 720 px screen scrolls by 30.
        // Portrait makes the same check on width.
        if(isLandscape){
            if( DensityUtil.dp2px(context_,XDViewCore.getXDWindowSize().heightPixels) > screenSize.heightPixels)
            {
                layoutall.scrollTo(0,(int) ((DensityUtil.dp2px(context_,XDViewCore.getXDWindowSize().heightPixels) - screenSize.heightPixels) / 2.0f));
            }

        }else{
            if( DensityUtil.dp2px(context_,XDViewCore.getXDWindowSize().widthPixels)> screenSize.widthPixels)
            {
                layoutall.scrollTo((int) ((DensityUtil.dp2px(context_,XDViewCore.getXDWindowSize().widthPixels) - screenSize.widthPixels) / 2.0f), 0);

            }
        }

    }

    /**
     * Returns 1.0 for pads and 0.6666667 for phones, as decided by isPad on the current context's
     * metrics.
     */
    public float getTransformScale(){
        float scale = 1.0f;
        if(isPad(getDisplayMetrics(context_))){
            scale = 1.0f;
        }else{
            scale = 0.6666667f;
        }
        return scale;
    }
    /*设置自己的window的大小*/
    public static DisplayMetrics getXDWindowSize() {
        DisplayMetrics dmDisplayMetrics = new DisplayMetrics();
        if (isLandscape){
            dmDisplayMetrics.widthPixels = 577;
            dmDisplayMetrics.heightPixels = 390;
        }else{
            dmDisplayMetrics.widthPixels = 435;
            dmDisplayMetrics.heightPixels = 495;
        }
        return dmDisplayMetrics;
    }

    public DisplayMetrics getScreenSize(){
        return screenSize;
    }

    /**
     * Pixel diagonal divided by densityDpi gives inches, and anything over 6.5 counts as a pad.
     * For example, 1080 by 1920 at 480 dpi gives about 2203 / 480 ≈ 4.6, which counts as a phone.
     */
    public boolean isPad(DisplayMetrics dm){
        return Math.sqrt(Math.pow(dm.widthPixels, 2) + Math.pow(dm.heightPixels, 2))/dm.densityDpi > 6.5;
    }

    /**
     * Replaces the content with the given layout and then shows the dialog, with no animation.
     */
    public void show(int viewid) {
        setView(viewid);
        show();
    }

    @Override
    public void show() {

        // Skips super.show() when the dialog is already visible, so the screen methods can call
        // show after each setView without checking.
        if (!isShowing()) {
            super.show();
        }
    }

    /**
     * Loads the little_web layout; its back button runs the caller's handle instead of a fixed
     * navigation, and the URL is wrapped for auto-login before loading.
     */
    protected void openLittleWebView(String url, final XDBackButtonHandle backHandle) {
        setView(com.xd.sdklib.R.layout.little_web);
        ImageButton switcher = (ImageButton) findViewById(com.xd.sdklib.R.id.back);
        switcher.setVisibility(View.VISIBLE);
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backHandle.execute();
            }
        });
        setUpWebView(XDLoginService.getAutoLoginUrlWithRedirect(url));
        show();
    }

    /**
     * Opens the auto-login-wrapped URL in an external app through ACTION_VIEW, started from
     * context_.
     */
    protected static void openBroser(String url) {
        String autoLoginUrlWithRedirect = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Log.d("open Browser", autoLoginUrlWithRedirect);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(autoLoginUrlWithRedirect));
        context_.startActivity(browserIntent);
    }

    protected static void openWebView(String url) {
        openWebView(url,context_);
    }

    /**
     * The intent is built with context_ but started from the given context, which lets callers
     * launch from an activity other than the stored one.
     */
    protected static void openWebView(String url, Context context) {
        String autoLoginUrlWithRedirect = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Log.d("open webview", autoLoginUrlWithRedirect);
        Intent intent = new Intent(context_, XDWebView.class );
        intent.putExtra("url", autoLoginUrlWithRedirect);
        context.startActivity(intent);
    }

    /**
     * Same as openWebView, with the extra "openService" set to true for XDWebView to read.
     */
    protected static void openService(String url) {
        String autoLoginUrlWithRedirect = XDLoginService.getAutoLoginUrlWithRedirect(url);
        Intent intent = new Intent(context_, XDWebView.class);
        intent.putExtra("url",autoLoginUrlWithRedirect);
        intent.putExtra("openService",true);
        context_.startActivity(intent);
    }

    /**
     * Compares references only, so another wrapper around the same activity counts as changed.
     */
    public boolean isContextChanged(Context context){
        return context_ != context;
    }

    /**
     * Each setView overload clears the content area before adding the new screen, so only one
     * screen is attached at a time.
     */
    protected void setView(View view) {
        dialogLayout.removeAllViews();
        dialogLayout.addView(view);
    }

    protected void setView(int viewid) {
        dialogLayout.removeAllViews();
        dialogLayout.addView(mInflater.inflate(viewid, null));
    }

    /**
     * PUSH slides the screen in from the right and records one level of depth. POP slides in from
     * the left only when a level was recorded; otherwise, as for any other value, a null animation
     * is set, which clears a previous one.
     */
    protected void setView(int viewid, AnimationEnum anim) {
        Animation animation = null;
        dialogLayout.removeAllViews();
        dialogLayout.addView(mInflater.inflate(viewid, null));
        if (anim == AnimationEnum.PUSH) {
            animStack.push(new R.integer());
        animation = AnimationUtils.loadAnimation(context_, com.xd.sdklib.R.anim.animation_from_right_slide);
        } else if (anim == AnimationEnum.POP) {
            if (!animStack.isEmpty()) {
                animStack.pop();
                animation = AnimationUtils.loadAnimation(context_, com.xd.sdklib.R.anim.animation_from_left_slide);
            }
        }
        dialogLayout.setAnimation(animation);
    }

    /**
     * The cast throws ClassCastException unless the context is an Activity; the metrics come from
     * its default display.
     */
    protected static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * The back button returns to the bind screen or the login screen with the POP animation,
     * depending on where the caller opened the current screen.
     */
    protected void setUpBackButton(final Boolean isFromBindView) {
        ImageButton switcher = (ImageButton) findViewById(com.xd.sdklib.R.id.back);
        switcher.setVisibility(View.VISIBLE);
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromBindView) {
                    showBind(AnimationEnum.POP);
                } else {
                    showLogin(AnimationEnum.POP);
                }
            }
        });
    }

    /**
     * The back button on the pay web screen counts as cancelling: it closes the dialog, shows a
     * cancel toast and reports XD_PAYRESULT_CANCEL with an empty message.
     */
    protected void setUpAlipayBackButton() {

        ImageButton switcher = (ImageButton) findViewById(com.xd.sdklib.R.id.back);
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Toast toast = Toast.makeText(context_, "支付取消", Toast.LENGTH_SHORT);
                toast.show();
                XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_CANCEL, "");
            }
        });
    }

    /**
     * 切换到服务器列表界面
     */
    protected void setUpServerBackButton() {
        // Only attaches the listener; the back button's visibility comes from the current layout.
        ImageButton switcher = (ImageButton) findViewById(com.xd.sdklib.R.id.back);
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerList();
            }
        });
    }

    /**
     * 切换到充值方式界面
     */
    protected void setUpChargeButton() {
        // Goes back to the recharge-method screen through the setUpAlipayButton hook.
        final ImageButton switcher = (ImageButton) findViewById(com.xd.sdklib.R.id.back);
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpAlipayButton();
            }
        });
    }

    /**
     * 点关闭按钮时关闭窗口，并按所在界面回调相应的登录结果
     */
    protected void setUpCloseButton() {
        // The close button's tag chooses the callback. "UserCenter" and "Login" map to results;
        // any other tag only dismisses the dialog.
        final ImageButton close = (ImageButton) findViewById(com.xd.sdklib.R.id.close);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();

                if (id == com.xd.sdklib.R.id.close) {
                    Constants action = null;
                    // When XDView.isNeedCallback is false, the close reports login success once
                    // and sets the flag back to true; otherwise it reports a plain platform
                    // return.
                    if(v.getTag().equals("UserCenter")) {
                        if(!XDView.isNeedCallback) {
                            XDView.isNeedCallback = true;
                            action = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
                        }
                        else{
                            action = Constants.XD_ACTION_RET_PLATFORM_BACK;
                        }

                    }else if(v.getTag().equals("Login")){
                        // Closing during binding clears isBinding and then follows the same
                        // success-or-back rule as the user centre.
                        if(XDView.isBinding){
                            XDView.isBinding = false;
                            if(!XDView.isNeedCallback) {
                                XDView.isNeedCallback = true;
                                action = Constants.XD_ACTION_RET_LOGIN_SUCCESS;
                            }
                            else{
                                action = Constants.XD_ACTION_RET_PLATFORM_BACK;
                            }
                        }else{
                            // Closing login while an account switch is pending resets the switch
                            // and reports switch failure; otherwise it reports a cancelled login.
                            if(XDCore.isAccountSwitch()){
                                XDCore.resetAccountSwitch();
                                action = Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL;
                            }else
                                action = Constants.XD_ACTION_RET_LOGIN_CANCEL;
                        }
                    }

                    // The dialog is dismissed before the result callback runs, so a callback that
                    // opens a new screen does not have that screen closed by this dismiss.
                    dismiss();
                    if (action != null)
                        XDCore.getInstance().getRetInfo().onResult(action, "");
                }
            }
        };
        close.setOnClickListener(listener);
    }

    /**
     * Empty fields only move focus and log, with no message to the user; both fields must be
     * non-empty before the login request goes out.
     */
    protected void submitLogin(EditText username, EditText password) {
        if (username.getText().toString().length() <= 0) {
            Log.d("login", "用户名空");
            username.requestFocus();
            return;
        }

        if (password.getText().toString().length() <= 0) {
            Log.d("login", "密码空");
            password.requestFocus();
            return;
        }

        Log.d("login", "开始登录");
        XDLoginService.loginWithUsername(username.getText().toString(),
                password.getText().toString());
    }

    /**
     * Checks run in a fixed order: each field non-empty, then a password of at least 6 characters,
     * then an exact match with the confirmation. For example, "abc12" stops at the length check
     * with an alert and the password field focused.
     */
    protected void submitRegister(EditText username, EditText password, EditText confirm) {
        if (username.getText().toString().length() <= 0) {
            Log.d("register", "用户名空");
            username.requestFocus();
            return;
        }

        if (password.getText().toString().length() <= 0) {
            Log.d("register", "密码空");
            password.requestFocus();
            return;
        }

        if (confirm.getText().toString().length() <= 0) {
            Log.d("register", "确认密码空");
            confirm.requestFocus();
            return;
        }

        if (password.getText().toString().length() < 6) {
            Log.d("register", "至少6位");
            XDView.alert("密码至少6位");
            password.requestFocus();
            return;
        }

        if (!confirm.getText().toString().contentEquals(password.getText().toString())) {
            Log.d("register", "确认密码不相同");
            XDView.alert("确认密码不相同");
            confirm.requestFocus();
            return;
        }

        Log.d("register", "开始注册");
        // The confirmation is sent along with the password even though it has already been checked
        // to match.
        XDLoginService.register(username.getText().toString(), password.getText().toString(), confirm.getText().toString());
    }

    /**
     * Returns the running platform's SDK level, which the server-list code compares against
     * GINGERBREAD_MR1 (API 10).
     */
    private int checkApiVersion() {
        int version = 0;
        try {
            version = android.os.Build.VERSION.SDK_INT;
        } catch (NumberFormatException nfe) {
        }
        return version;
    }

    /**
     * Adds two edge strips 12.5 units tall: one at 42 units from the top and one 50 units above
     * the screen bottom. On API 10 and below the bottom strip uses BOTTOM gravity, elsewhere TOP
     * with that margin.
     */
    private void setUpServerListView() {
        FrameLayout layout = (FrameLayout) findViewById(com.xd.sdklib.R.id.serverlist_layout);
        FrameLayout.LayoutParams params_top = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (12.5f * scale + 0.5f)
        );
        params_top.topMargin = (int) (42 * scale + 0.5f);
        params_top.gravity = Gravity.TOP;
        FrameLayout.LayoutParams params_bottom = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (12.5f * scale + 0.5f)
        );
        params_bottom.topMargin = screenSize.heightPixels - (int) (50 * scale + 0.5f);
        if (checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            params_bottom.gravity = Gravity.BOTTOM;
        } else {
            params_bottom.gravity = Gravity.TOP;
        }

        ImageView top = new ImageView(context_);
        ImageView bottom = new ImageView(context_);
        top.setLayoutParams(params_top);
        bottom.setLayoutParams(params_bottom);


        top.setPadding(0, 0, 0, 0);
        bottom.setPadding(0, 0, 0, 0);
        top.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bottom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(top);
        layout.addView(bottom);
    }

    /**
     * Fills the full list for a single group picked by its displayed title; a title matching none
     * of the three groups leaves the list empty. The cursor restarts at 0 because this screen has
     * no current-server row.
     */
    protected void setMoreServerList(String title) {
        FrameLayout layout = (FrameLayout) findViewById(com.xd.sdklib.R.id.serverlist_all);
        layout.removeAllViews();
        containerHeight = 0;
        try {
            Log.d("click", title);
            if (title.contentEquals("我玩过的服务器")) {
                int l = history.length();
                // On API 10 and below a minimum size is set for the list, 20 px per entry. For
                // history, 15 or fewer entries get 400; for example, 10 entries give 400 and 30
                // give 600.
                if (checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    if (l > 15) {
                        layout.setMinimumHeight(l * 20);
                    } else {
                        layout.setMinimumHeight(400);
                    }
                    layout.setMinimumWidth(655);
                }
                // A null title draws no header, and limit -1 turns off the "more" cutoff so every
                // server gets a button.
                addAGroupToView(layout, null, history, -1);
            } else if (title.contentEquals("服务器列表")) {
                int l = all.getJSONArray("jsandroid").length();
                if (checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    layout.setMinimumHeight(l * 20);
                    layout.setMinimumWidth(655);
                }
                addAGroupToView(layout, null, all.getJSONArray("jsandroid"), -1);
            } else if (title.contentEquals("网页版服务器")) {
                int l = all.getJSONArray("js").length();
                if (checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    layout.setMinimumHeight(l * 20);
                    layout.setMinimumWidth(655);
                }
                addAGroupToView(layout, null, all.getJSONArray("js"), -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUpServerListView();
    }

    /**
     * Builds the main list: the current-server row, then up to three groups capped at six buttons
     * each. It then dismisses the progress dialog and shows the screen.
     */
    protected void setServerList() {
        if (history == null || all == null) {
            return;
        }

        FrameLayout layout = (FrameLayout) findViewById(com.xd.sdklib.R.id.serverlist);


        if (checkApiVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            layout.setMinimumHeight(600);
            // Minimum width on old APIs fits three scaled buttons plus two gaps of 4 px.
            layout.setMinimumWidth((int) (BUTTON_WIDTH * scale + 0.5f) * 3 + BUTTON_SPACING * 2);
        }

        layout.removeAllViews();
        // Leaves 50 design units at the top for the current-server row added just below.
        containerHeight = 50;

        LinearLayout currentServer = new LinearLayout(context_);
        TextView label = new TextView(context_);
        TextView server = new TextView(context_);
        label.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.serverlist_label));
        server.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.serverlist_current));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        server.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        server.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        cp.topMargin = (int) (10 * scale + 0.5f);
        currentServer.setLayoutParams(cp);
        currentServer.setOrientation(LinearLayout.HORIZONTAL);
        currentServer.setGravity(Gravity.CENTER_HORIZONTAL);
        currentServer.addView(label);
        currentServer.addView(server);
        layout.addView(currentServer);
        try {
            label.setText("当前所在服务器：");
            // Element 0 of history is the current server. With an empty history this throws, the
            // catch skips every group, and the screen still shows with the label alone.
            server.setText(history.getJSONObject(0).getString("sname"));
            addAGroupToView(layout, "我玩过的服务器", history, 6);
            // The "jsandroid" and "js" groups are optional and are drawn only when their key
            // exists.
            if (all.has("jsandroid")) {
                addAGroupToView(layout, "服务器列表", all.getJSONArray("jsandroid"), 6);
            }
            if (all.has("js")) {
                addAGroupToView(layout, "网页版服务器", all.getJSONArray("js"), 6);
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUpServerListView();
        progressDialog.dismiss();
        show();
    }

    /**
     * Draws an optional title and then the server buttons, advancing containerHeight as it goes.
     * With limit 6 and 10 servers, servers 0 to 4 get buttons, with a new row at index 3; index 5
     * becomes "更多" ("more") in column 294, and the loop stops.
     */
    private void addAGroupToView(FrameLayout layout, String title, JSONArray data, Integer limit) {
        try {
            if (title != null) {
                // Removing the key before putting it keeps one entry per title when the list is
                // rebuilt.
                subMenu.remove(title);
                subMenu.put(title, data);
                TextView label = new TextView(context_);
                label.setText(title);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.serverlist_label));
                label.setBackgroundResource(com.xd.sdklib.R.color.none);
                // Title label is 400 by 20 design units, placed at the current cursor and scaled
                // like the buttons.
                int width = (int) (400 * scale + 0.5f),
                        height = (int) (20 * scale + 0.5f),
                        left = (int) (LEFT_BASE * scale + 0.5f),
                        top = (int) (containerHeight * scale + 0.5f);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.leftMargin = left;
                params.topMargin = top;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                label.setLayoutParams(params);
                layout.addView(label);
                containerHeight += 25;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject server = data.getJSONObject(i);
                String serverName = server.getString("sname");
                // Column offset in design units: index 4 gives 147 * (4 % 3) = 147, the middle
                // column.
                int x = (BUTTON_WIDTH + BUTTON_SPACING) * (i % MAX_PER_LINE);
                // The cutoff applies only when the group has more entries than the limit; then the
                // last visible slot becomes the "more" button, whose tag carries the group title.
                if (limit > 0 && data.length() > limit && i >= limit - 1) {
                    Button button = addButtonToView(layout, "更多", x, 0);
                    button.setTag("more-" + title);
                    break;
                }

                // Each third button after the first starts a new row 38 units lower, matching 31
                // of button height plus spacing.
                if (i > 0 && i % MAX_PER_LINE == 0) {
                    containerHeight += 38;
            }

                Button button = addButtonToView(layout, serverName, x, 0);
                // The tag is "app-sid-name". serverSelect splits it with limit 3, so a hyphen
                // inside the server name stays in the third part.
                button.setTag((String) server.get("app") + "-" + (String) server.get("sid") + "-" + serverName);
            }
            // Advances past the last row so that the next group's title starts below it.
            containerHeight += 38;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts design units to pixels with rounding; x is the column offset from LEFT_BASE, and
     * the top comes from the current cursor. Every caller shown passes 0 as image, and
     * setBackgroundResource(0) removes the button background.
     */
    private Button addButtonToView(FrameLayout layout, String title, Integer x, int image) {
        int width = (int) (BUTTON_WIDTH * scale + 0.5f);
        int height = (int) (BUTTON_HEIGHT * scale + 0.5f);
        int left = (int) ((LEFT_BASE + x) * scale + 0.5f);
        int top = (int) (containerHeight * scale + 0.5f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        Button button = new Button(context_);
        button.setLayoutParams(params);
        button.setBackgroundResource(image);
        button.setPadding(0,0,0,0);
        button.setGravity(Gravity.CENTER);
        button.setText(title);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setOnClickListener(serverSelect());
        layout.addView(button);
        return button;
    }

    /**
     * A shared listener for every server button. A "more-" tag opens the full list for the named
     * group; any other tag becomes a server object with app, sid and servername that is handed to
     * the platform to start the game.
     */
    private View.OnClickListener serverSelect() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = ((Button) v);
                String[] tags = ((String) button.getTag()).split("-", 3);

                if (tags[0].contentEquals("more")) {
                    XDViewCore.this.showMoreServers(tags[1]);
                } else {
                    JSONObject server = new JSONObject();
                    try {
                        server.put("app", tags[0]);
                        server.put("sid", tags[1]);
                        server.put("servername", tags[2]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    XDPlatform.getInstance().startGameWithSelectedServer(server);
                    // Dismisses the XDView singleton rather than this specific instance.
                    XDViewCore.close();
                }
            }
        };
    }

    /**
     * setView must come first so that the back button, close button and list container looked up
     * afterwards exist in the new layout.
     */
    private void showMoreServers(String title) {
        setView(com.xd.sdklib.R.layout.serverlist_all);
        setUpServerBackButton();
        setUpCloseButton();
        setMoreServerList(title);
        show();
    }


    /**
     * Closes whatever dialog XDView.getInstance returns.
     */
    public static void close() {
        XDView.getInstance().dismiss();
    }

    /**
     * Clearing the depth stack means the next POP after reopening plays no back animation until a
     * new PUSH.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (animStack != null) {
            animStack.clear();
        }
    }

    /**
     * Single-button alert built on the static context_; a null listener leaves the button just
     * closing the alert.
     */
    public static void alert(CharSequence message) {
        alert(message, null);
    }

    public static void alert(CharSequence message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context_).create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", listener);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Two-button alert on an explicit context, so callers can show it when context_ is not the
     * right host.
     */
    public static void alert(Context context, CharSequence message, CharSequence title, DialogInterface.OnClickListener postivelistener, DialogInterface.OnClickListener negativelistener, String btnPositive, String btnNegative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btnPositive, postivelistener)
                .setNegativeButton(btnNegative, negativelistener)
                .show();
    }

    /**
     * On a touch down outside the focused EditText, hides the keyboard. When the keyboard was
     * actually hidden, the touch is consumed so the tap does not also trigger the control
     * underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (XDView.isShouldHideInput(v, ev)) {

                if (XDView.hideInputMethod(context_, v)) {
                    return true; //隐藏键盘时，其他控件不响应点击事件
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 多种隐藏软件盘方法的其中一种
     */
    public static Boolean hideInputMethod(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Expects the current layout to contain the web and webview_progressbar views, as the web and
     * little_web layouts used by callers do. In emulator pay mode a desktop user agent is set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpWebView(String url) {
        final ProgressBar progressbar = (ProgressBar) findViewById(com.xd.sdklib.R.id.webview_progressbar);
        WebView webview = (WebView) findViewById(com.xd.sdklib.R.id.web);
        WebSettings settings = webview.getSettings();
        if (XDCore.isEmulatorPay()) {
            settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        }

        webview.setWebViewClient(new WebViewClient() {
            // Per-WebView flag, set when navigation enters an alipay.com host, so that the next
            // navigation back to the vendor site is read as a completed payment.
            private boolean isPaidflag = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Web", "Processing webview url click..." + url);
                if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
                    isPaidflag = true;
                }
                // On the OAuth callback, copies the WebView's cookies for the vendor site into the
                // persistent store used by the HTTP client, then re-checks the user. Returning
                // true keeps the callback page itself from loading.
                if(url.contains("/m/oauth_callback")){
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(XDView.context_);
                    String cookie = CookieManager.getInstance().getCookie("http://www.gamevendor.example/");
                    String[] cookies = cookie == null ? new String[0] : cookie.split(";");
                    for (String keyValue : cookies) {
                        // Splitting with limit 2 keeps any "=" inside the value: "a=b=c" becomes
                        // name "a" and value "b=c". A pair without "=" gets an empty value.
                        String[] cookieSet = keyValue.trim().split("=", 2);
                        BasicClientCookie newCookie = new BasicClientCookie(cookieSet[0], cookieSet.length > 1 ? cookieSet[1] : "");
                        // Version 0 gives Netscape-style cookies; the leading-dot domain makes
                        // them match every host under the vendor domain.
                        newCookie.setVersion(0);
                        newCookie.setDomain(".gamevendor.example");
                        newCookie.setPath("/");
                        myCookieStore.addCookie(newCookie);
                    }
                    XDHTTPService.inistallize_client().setCookieStore(myCookieStore);
                    XDPlatform.getInstance().checkUser();
                    return true;
                }
                // A vendor URL reached after Alipay closes the dialog, shows a success toast and
                // reports XD_PAYRESULT_SUCCESS without loading that URL. Every other URL is loaded
                // in the same view instead of an external app.
                if(isPaidflag && url.matches("^(http|https)://.*\\.gamevendor\\.example/.*")) {
                    isPaidflag = false;
                    dismiss();
                    Toast toast = Toast.makeText(context_, "支付成功", Toast.LENGTH_SHORT);
                    toast.show();
                    XDCore.getInstance().getRetInfo().onResult(Constants.XD_PAYRESULT_SUCCESS, "");
                }else{
                    view.loadUrl(url);
                }
                return true;
            }
            
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.d("Web", "doUpdateVisitedHistory: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setInitialScale(57);
                // On Alipay pages, scrolls to the element with id "content" through a javascript:
                // URL.
                if(url.matches("^(http|https)://.*\\.alipay\\.com/.*")){
                    view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }
                Log.d("Web", "Finished loading URL: " + url);

                // Same cookie handoff as the OAuth callback in shouldOverrideUrlLoading, but it
                // runs after the WeChat callback page has finished loading.
                if(url.contains("oauth/weixin_callback")){
                    PersistentCookieStore myCookieStore = new PersistentCookieStore(XDView.context_);
                    String cookie = CookieManager.getInstance().getCookie("http://www.gamevendor.example/");
                    String[] cookies = cookie == null ? new String[0] : cookie.split(";");
                    for (String keyValue : cookies) {
                        String[] cookieSet = keyValue.trim().split("=", 2);
                        BasicClientCookie newCookie = new BasicClientCookie(cookieSet[0], cookieSet.length > 1 ? cookieSet[1] : "");
                        newCookie.setVersion(0);
                        newCookie.setDomain(".gamevendor.example");
                        newCookie.setPath("/");
                        myCookieStore.addCookie(newCookie);
                    }
                    XDHTTPService.inistallize_client().setCookieStore(myCookieStore);
                    XDPlatform.getInstance().checkUser();
                    return;
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Web", "Error: " + description);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100 and shows it again for any lower value, so a second page
                // load brings it back.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.GONE);
                } else {
                    if (progressbar.getVisibility() == View.GONE) {
                        progressbar.setVisibility(View.VISIBLE);
                    }
                    progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // JavaScript is enabled for the login and pay pages. No cache is used, and wide viewport
        // with overview mode fits pages to the view width.
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        //设置滚动条风格
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Loads last, after the clients and settings are in place, so the first navigation already
        // goes through them.
        webview.loadUrl(url);
    }

    /**
     * Empty hook called by the back button from setUpChargeButton.
     */
    public void setUpAlipayButton(){

    }

    /**
     * Fetches order history and builds the table inside the async callback, then shows it; column
     * widths are design values converted through dip2px.
     */
    public void startCheckHistory(){
        XDServerService.getOrdersHistory(new XDNotification.OrderHistory() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void loaded(JSONArray orders) {
                try {
                    int titleWidth= 270;
                    int amountWidth = 130;
                    int typeWidth = 150;
                    int timeWidth = 250;
                    int statusWidth = 150;
                    setView(com.xd.sdklib.R.layout.histroy);
                    FrameLayout historyLayout = (FrameLayout) findViewById(com.xd.sdklib.R.id.history_list);
                    historyLayout.removeAllViews();
                    // With orders, builds a header row and one row per order; with none, shows a
                    // centred "no recharge records" notice instead.
                    if (orders.length() > 0) {
                        TableLayout innerHistory = new TableLayout(context_);
                        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT);
                        innerHistory.setLayoutParams(params);

                        //表头
                        TableRow headerView = new TableRow(context_);
                        headerView.setPadding(1, 1, 1, 1);
                        headerView.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableborder));
                        TextView serverTitle = new TextView(context_), typeTitle = new TextView(
                                context_), amountTitle = new TextView(context_), timeTitle = new TextView(
                                context_), statusTitle = new TextView(context_);
                        serverTitle.setText("服务器");
                        amountTitle.setText("金额");
                        typeTitle.setText("支付方式");
                        timeTitle.setText("支付时间");
                        statusTitle.setText("状态");

                        //表格
                        TableRow.LayoutParams paramr = new TableRow.LayoutParams(
                                TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        paramr.setMargins(1, 1, 1, 1);
                        headerView.addView(serverTitle);
                        headerView.addView(amountTitle);
                        headerView.addView(typeTitle);
                        headerView.addView(timeTitle);
                        headerView.addView(statusTitle);
                        innerHistory.addView(headerView);

                        serverTitle.setLayoutParams(paramr);
                        amountTitle.setLayoutParams(paramr);
                        typeTitle.setLayoutParams(paramr);
                        timeTitle.setLayoutParams(paramr);
                        statusTitle.setLayoutParams(paramr);
                        serverTitle.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        amountTitle.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        typeTitle.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        timeTitle.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        statusTitle.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        serverTitle.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        amountTitle.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        typeTitle.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        timeTitle.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        statusTitle.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        serverTitle.setGravity(Gravity.CENTER);
                        amountTitle.setGravity(Gravity.CENTER);
                        typeTitle.setGravity(Gravity.CENTER);
                        timeTitle.setGravity(Gravity.CENTER);
                        statusTitle.setGravity(Gravity.CENTER);

                    for (int i = 0; i < orders.length(); i++) {
                        TableRow bodyRow = new TableRow(context_);
                        bodyRow.setPadding(1, 0, 1, 1);
                        bodyRow.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableborder));
                        JSONObject history = orders.getJSONObject(i);
                        TextView serverText = new TextView(context_), amountText = new TextView(context_), typeText = new TextView(
                                context_), timeText = new TextView(context_), statusText = new TextView(
                                context_);
                        serverText.setPadding(2, 5, 2, 5);
                        amountText.setPadding(2, 5, 2, 5);
                        typeText.setPadding(2, 5, 2, 5);
                        timeText.setPadding(2, 5, 2, 5);
                        statusText.setPadding(2, 5, 2, 5);
                        serverText.setLayoutParams(paramr);
                        amountText.setLayoutParams(paramr);
                        typeText.setLayoutParams(paramr);
                        timeText.setLayoutParams(paramr);
                        statusText.setLayoutParams(paramr);
                        serverText.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        amountText.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        typeText.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        timeText.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        statusText.setBackgroundColor(context_.getResources().getColor(com.xd.sdklib.R.color.tablebody));
                        serverText.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        amountText.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        typeText.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        timeText.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        statusText.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.tableheader));
                        serverText.setGravity(Gravity.CENTER);
                        amountText.setGravity(Gravity.CENTER);
                        typeText.setGravity(Gravity.CENTER);
                        timeText.setGravity(Gravity.CENTER);
                        statusText.setGravity(Gravity.CENTER);

                            String time;
                            // A "chargeTime" of "0" shows "0". Otherwise "userChargeTime" is shown
                            // without its last three characters; for example, "12:30:45" becomes
                            // "12:30".
                            if(!history.getString("chargeTime").equals("0")){
                                time = history.getString("userChargeTime");
                                time = time.substring(0, time.length() - 3);
                            }else{
                                time = "0";
                            }
                            serverText.setText(history.getString("serverName"));
                            serverText.setWidth(dip2px(titleWidth));
                            // The amount is shown with the yuan suffix added to the server's
                            // value.
                            amountText.setText(history.getString("appAmount") + "元");
                            amountText.setWidth(dip2px(amountWidth));
                            typeText.setText(history.getString("paymentName"));
                        typeText.setWidth(dip2px(typeWidth));
                            timeText.setText(time);
                        timeText.setWidth(dip2px(timeWidth));
                            statusText.setText(history.getString("statusCN"));
                        statusText.setWidth(dip2px(statusWidth));
                        bodyRow.addView(serverText);
                        bodyRow.addView(amountText);
                        bodyRow.addView(typeText);
                        bodyRow.addView(timeText);
                        bodyRow.addView(statusText);
                        innerHistory.addView(bodyRow);
                    }

                        historyLayout.addView(innerHistory);
            } else {
                TextView notice = new TextView(context_);
                notice.setText("没有您的充值记录！");
                    notice.setGravity(Gravity.CENTER);
                notice.setTextColor(context_.getResources().getColor(com.xd.sdklib.R.color.serverlist_label));
                historyLayout.addView(notice);
            }

            // The close and charge buttons are wired after setView, so they are found in the
            // history layout; a JSONException anywhere above skips them along with show.
            show();
            setUpCloseButton();
            setUpChargeButton();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Empty hook for the voucher screen.
     */
    public void startLiquan(){

    }

    /**
     * Binds a voucher object to a click that forwards it to makeSureInfo.
     */
    @SuppressLint("ResourceAsColor")
    private View.OnClickListener liquan_pay(final JSONObject liquan){
        return  new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                makeSureInfo(liquan);
            }
        };
    }

    /**
     * Empty hook receiving the chosen voucher.
     */
    public void makeSureInfo(final JSONObject liquan){

    }

    /**
     * Modal confirmation of a successful recharge on context_; the button only closes it.
     */
    public void paySuccess(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("充值成功！");
        builder.setTitle("恭喜您");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * Modal notice that the recharge failed, asking the user to retry; the button only closes it.
     */
    public void payFail(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("充值失败，请重试");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * With a role on the server, pays with the voucher for sid; any non-null server result counts
     * as success. Without a role, shows the no-role notice.
     */
    private View.OnClickListener submitLiquan(final String sid,final JSONObject liquan){
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (isSubmit) {
                    XDServerService.liquanPay(new XDNotification.LiquanPay() {

                        @Override
                        public void loaded(JSONObject result) {
                            if (result != null) {
                                paySuccess();
                            } else {
                                payFail();
                            }
                        }
                    }, liquan,sid);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context_);
                    builder.setMessage("该服务器没有游戏角色");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }

        };
    }

    /**
     * With a role on the server, first shows an official-channel notice. Only its confirm button
     * starts the order, using alifee as it is at that moment, so a fee changed after the click but
     * before confirming is the one charged.
     */
    private View.OnClickListener submitAlipay(final String sid){
     return new View.OnClickListener() {
         public void onClick(View v) {
             if (isSubmit) {

                 AlertDialog.Builder builder = new AlertDialog.Builder(context_);
                 builder.setMessage("请用户认准示例游戏官方充值平台和官方联运平台为Android端唯一充值平台，由用户通过其他非官方渠道进行充值而造成的充值异常等一切不利后果，由玩家承担。");
                 builder.setTitle("提示");
                 builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                         XDViewCore.this.startAlipay(alifee,sid);
                     }
                 });
                 builder.create().show();
             } else {
                 AlertDialog.Builder builder = new AlertDialog.Builder(context_);
                 builder.setMessage("该服务器没有游戏角色");
                 builder.setTitle("提示");
                 builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                 builder.create().show();
             }

         }
     };

    }

    /**
     * Builds the recharge form. The server spinner lists history names, with sidlist and serverapp
     * filled at the same indexes, so a spinner position maps straight to its server's sid and app.
     */
    public void alipayReady(){

        setView(com.xd.sdklib.R.layout.alipay);
        TextView username = (TextView) findViewById(com.xd.sdklib.R.id.username);
        try {
            ArrayList<String> stringArrayList = new ArrayList<String>();
            final String[] sidlist = new String[history.length()];
            final String[] serverapp = new String[history.length()];
            for (int i = 0; i < history.length(); i++) {
                JSONObject server = history.getJSONObject(i);
                String serverName = server.getString("sname");
                stringArrayList.add(serverName);
                sidlist[i] = server.getString("sid");
                serverapp[i] = server.getString("app");
            }
            final String[] serverNames = stringArrayList.toArray(new String[stringArrayList.size()]);


            Spinner spinner = (Spinner) findViewById(com.xd.sdklib.R.id.Spinner01);
            Spinner spinnerfee = (Spinner) findViewById(com.xd.sdklib.R.id.Spinner02);


            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context_, com.xd.sdklib.R.layout.spinnerlayout, serverNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);


            // feearr and feenum share indexes: position 2 shows "50元" and sets alifee to "50".
            final String[] feearr = {"10元", "20元", "50元", "100元", "300元", "500元"};
            final String[] feenum = {"10", "20", "50", "100", "300", "500"};
            ArrayAdapter<String> adapterfee = new ArrayAdapter<String>(context_, com.xd.sdklib.R.layout.spinnerlayout, feearr);
            adapterfee.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerfee.setAdapter(adapterfee);

            // 添加Spinner事件监听
            AdapterView.OnItemSelectedListener selecter = new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final String sid = sidlist[position];
                    final String app = serverapp[position];

                    // Asks whether the user has a role on the chosen server. The callback sets
                    // isSubmit and rebinds the submit button to that sid, so the button follows
                    // the latest reply.
                    XDServerService.checkUserPlayed(new XDNotification.CheckUserPlayed() {

                        @Override
                        public void loaded(JSONObject isPlayed, JSONObject liquan) {
                            try{
                                // The server reports the flag as the string "true"; anything else
                                // means no role.
                                if (isPlayed.getString("res").equals("true")) {
                                    XDViewCore.this.isSubmit = true;

                                } else {
                                    XDViewCore.this.isSubmit = false;
                                }

                                ImageButton submitbut = (ImageButton) findViewById(com.xd.sdklib.R.id.submitButton);
                                submitbut.setOnClickListener(submitAlipay(sid));

                            }catch(JSONException e){
                                e.printStackTrace();
                            }

                        }
                    }, sid,null,app);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

            AdapterView.OnItemSelectedListener selecterfee = new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    final String fee = feenum[position];
                    alifee = fee;
                    // Virtual currency shown at 10 per yuan: 50 yuan shows "500元宝".
                    Integer feeval = Integer.parseInt(fee)*10;
                    TextView yuanb = (TextView) findViewById(com.xd.sdklib.R.id.fee_val);
                    yuanb.setText(feeval.toString() +"元宝");

                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            };
            // 设置Spinner的事件监听
            spinner.setOnItemSelectedListener(selecter);
            spinnerfee.setOnItemSelectedListener(selecterfee);
            spinner.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when building the spinners failed, so the username and the buttons are still
        // set up.
        username.setText("账    号：" + XDUser.getUserName());
        setUpCloseButton();
        setUpChargeButton();
        show();
    }

    /**
     * Creates an order for the fee and server, keeps it in orderInfo_, and passes it straight to
     * Alipay.
     */
    public void startAlipay(String fee,String sid){

        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject orderInfo) {
                orderInfo_ = orderInfo;
                gotoAlipay(orderInfo);
            }
        },fee,sid);
    }

    /**
     * Order creation from a payment map. "amount" must parse as an int or Integer.valueOf throws
     * before any request. Optional fields are sent only when non-empty.
     */
    public void startAlipay(Map<String,String> payInfo){
        int fee = Integer.valueOf(payInfo.get("amount"));
        final String appid = payInfo.get("appid");
        final String appkey = payInfo.get("appkey");
        final String productName = payInfo.get("product_name");
        final String orderid =payInfo.get("orderid");
        String ext = payInfo.get("ext");
        String sid = payInfo.get("sid");
        String product_id = payInfo.get("product_id");
        String role_id = payInfo.get("role_id");
        final String subPayment = payInfo.get("subPayment");
        final String paymentType = payInfo.get("paymentType");

        Map<String,String> info=new HashMap<>();
        info.put("appid",appid);
        info.put("orderid",orderid);

        if (ext != null && !ext.equals("")) {
            // An ext longer than 512 characters stops here after a log line, with no order and no
            // result callback.
            if(ext.length()<=512){
                info.put("ext", ext);
            }else{
                Log.v("XDSDK","EXT length out of range. check it again!");
                return;
            }

        }
        if (sid != null && !sid.equals(""))
            info.put("sid",sid);
        if (product_id != null && !product_id.equals(""))
            info.put("product_id",product_id);
        if (role_id != null && !role_id.equals(""))
            info.put("role_id",role_id);
        if(paymentType != null && !paymentType.equals(""))
        {
            info.put("paymentType",paymentType);
        }
        if(subPayment != null && !subPayment.equals("")){
            info.put("subPayment",subPayment);
        }
        // Emulator pay always sends subPayment "emulator", overriding any value from the map.
        if(XDCore.isEmulatorPay()){
            info.put("subPayment","emulator");
        }

        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject orderInfo) {
                orderInfo_ = orderInfo;
                try {
                    // appid, appkey and the product name are added to the returned order locally,
                    // before it is routed to a payment path.
                    orderInfo.put("appid",appid);
                    orderInfo.put("appkey",appkey);

                    if (productName != null && productName.length() != 0)
                    {
                        orderInfo.put("Product_Name",productName);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Routing: emulator mode pays through an auto-login URL built from the order id;
                // "alipay" goes to gotoAlipay; "pingpp" builds charge parameters. Any other
                // paymentType stops here with only orderInfo_ updated.
                if(XDCore.isEmulatorPay()){
                    try {
                        XDLoginService.fetchAutoLoginUrlandPay(orderInfo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if("alipay".equals(paymentType)){
                    gotoAlipay(orderInfo);
                }else if("pingpp".equals(paymentType)){
                    JSONObject param = new JSONObject();
                    try {
                        param.put("client_id",appid);

                        param.put("order_id", orderInfo.get("id"));
                        if (productName != null && productName.length() != 0)
                        {
                            param.put("subject",productName);
                        }
                        param.put("body","gamevendor");
                        param.put("access_token", XDUser.getUser().getToken());
                        // is_tmp is "1" for a guest account and "0" otherwise; "game" is added
                        // only when the platform's WeChat flag is on.
                        param.put("is_tmp", XDUser.getUser().isGuester() ? "1" : "0");
                        if(XDPlatform.pingpp_wx_status)
                            param.put("game", XDPlatform.getAppid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    XDPlatform.getPingxxCharge(param);

                }
            }
        },fee,info);
    }

        /**
         * Opens the web pay screen: the back button cancels payment, and the auto-login-wrapped
         * pay URL is loaded with the order id appended at the end.
         */
        public void gotoAlipayQRcode(String orderid){
            String origin_url = "https://www.gamevendor.example/orders/pay/";
            String url = XDLoginService.getAutoLoginUrlWithRedirect(origin_url);

            setView(com.xd.sdklib.R.layout.web);
            setUpAlipayBackButton();
            setUpWebView(url+orderid);
            show();
    }
    /**
     * Has the order signed by the server, then runs the blocking PayTask.pay on a new thread,
     * because it must not run on the UI thread.
     */
    public void gotoAlipay(JSONObject orderInfo){
        XDServerService.signOrderInfo(new XDNotification.SignOrder() {

            @Override
            public void loaded(final JSONObject signOrder) {
                try {
                    final String signature = signOrder.getString("res");

                    new Thread() {
                        public void run() {
                            try {
                                PayTask alipay = new PayTask((Activity) context_);
                                String result = alipay.pay(signature,true);
                                // Takes the text after "result={" and drops the final character.
                                // For "...result={abc}", that leaves "abc", which is URL-encoded
                                // and sent for signature checking.
                                int start= result.indexOf("result={")+8;
                                 String sign_string = URLEncoder.encode(result.substring(start,result.length()-1),"utf-8");

                                // The sign check only sets Result.isSignOk when it confirms. The
                                // raw result is posted to mHandler right away without waiting for
                                // that reply.
                                XDServerService.checkSign(new XDNotification.CheckSign(){

                                    @Override
                                    public void loaded(JSONObject isSign) {
                                        try {
                                            if(isSign.get("res").equals(true)){
                                                Result.isSignOk = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }



                                },sign_string);
                                Message msg = new Message();
                                msg.what = RQF_PAY;
                                msg.obj = result;
                                mHandler.sendMessage(msg);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

        }, orderInfo);

    }
    /**
     * Converts with the device density and then halves. For example, 270 at density 3 gives (810 +
     * 0.5) / 2, which truncates to 405 px.
     */
    public static int dip2px(Integer dipValue) {
        final float scale = context_.getResources().getDisplayMetrics().density;
        return (int) ((dipValue * scale + 0.5f)/2);
    }

    /**
     * Swaps width and height in place when landscape is requested but the metrics are in portrait
     * order: 1080 by 1920 becomes 1920 by 1080. The passed object itself is changed and returned.
     */
    private DisplayMetrics setScreenSize(DisplayMetrics size){
        int hold=0;

        //设备是否横向
        if(isLandscape && (size.widthPixels < size.heightPixels)){
            hold = size.widthPixels;
            size.widthPixels = size.heightPixels;
            size.heightPixels = hold;
        }

        return size;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags whenever the window regains focus, because focus changes
        // such as another dialog or the keyboard can bring the navigation bar back.
        if (hasFocus)
            hideNavigationBar();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {

        // Applies only on API 19 and later. It sets hide-navigation with sticky immersive mode
        // through the window's systemUiVisibility, so a swipe shows the bar only for a short
        // while.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window win = getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            params.systemUiVisibility = flags;
            win.setAttributes(params);
        }
    }

}
