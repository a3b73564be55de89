/*
 * Hosts XDView for three flows chosen by the intent's action extra: login, user center and
 * two-factor verification. The static starters put that action into the intent. onCreate registers
 * the activity with ActivityManager, sizes the window and hides the navigation bar. It then builds
 * an XDView tied to this activity and shows a flow only when the login state fits it, otherwise
 * the window stays empty. showTwoAuth reuses a live instance found through ActivityManager before
 * falling back to XDPlatform. onDestroy dismisses the view, and activity results are forwarded to
 * XDPlatform.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.xd.sdk.ActivityManager;
import com.xd.xdsdk.XDPlatform;

/**
 *  此Activity用于显示登录、用户中心和二次验证
 */

public class XDViewActivity extends Activity {

    public static final int SHOW_LOGIN = 0;
    public static final int OPEN_USERCENTER = 1;
    public static final int SHOW_TWOAUTH = 2;
    public static final String TAG = XDViewActivity.class.getSimpleName();
    private Context mContext;
    private XDView xdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering the activity is what lets showTwoAuth find this instance later.
        ActivityManager.getInstance().addActivity(this);
        mContext = this;

        // 先手动将宽高转成px
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The stored window size is treated as dp and converted to px here.
        p.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        p.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
        // 隐藏底部虚拟按键
        hideNavigationBar();

        xdView = new XDView(this, XDPlatform.getLandscape());
        xdView.setContainerActivity(this);
        // A missing or unknown action reads as -1, matches no case, and leaves the window without
        // a flow.
        int action = getIntent().getIntExtra("action", -1);
        switch (action) {
            case SHOW_LOGIN:
                // Login is shown only when nobody is logged in, and the user center only when
                // someone is.
                if (!XDUser.hasLoggedin()) {
                    xdView.showLogin();
                }
                break;
            case OPEN_USERCENTER:
                if (XDUser.hasLoggedin()) {
                    xdView.showUserCenter();
                }
                break;
            case SHOW_TWOAUTH:
                if (!XDUser.hasLoggedin()) {
                    // Each extra that was not put into the intent arrives as null.
                    String uid = getIntent().getStringExtra("uid");
                    String phoneNumber = getIntent().getStringExtra("phoneNumber");
                    String username = getIntent().getStringExtra("username");
                    String password = getIntent().getStringExtra("password");
                    xdView.showTwoAuth(uid, phoneNumber, username, password);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called every time the activity returns to the foreground, including after a third-party
        // screen closes.
        XDPlatform.thirdAuthTimeout();
    }

    @Override
    protected void onDestroy() {
        // xdView is always set in onCreate, so it can be dismissed here before the parent
        // teardown.
        xdView.dismiss();
        mContext = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach XDPlatform before the default handling runs.
        XDPlatform.getInstance().onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private XDView getXdView() {
        return xdView;
    }

    /**
     * 显示登录界面
     *
     * @param context 上下文
     */
    public static void showLogin(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_LOGIN);
        context.startActivity(intent);
    }

    /**
     * 显示个人中心
     *
     * @param context 上下文
     */
    public static void openUserCenter(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", OPEN_USERCENTER);
        context.startActivity(intent);
    }

    /**
     * 显示二次验证
     *
     * @param context     上下文
     * @param uid         uid
     * @param phoneNumber 电话号码
     * @param username
     * @param password
     */
    public static void showTwoAuth(Context context, final String uid, final String phoneNumber, final String username, final String password) {
        // A registered instance gets the flow in place; without one, XDPlatform handles the
        // request.
        XDViewActivity xdViewActivity = (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (xdViewActivity != null) {
            xdViewActivity.getXdView().showTwoAuth(uid, phoneNumber, username, password);
        } else {
            XDPlatform.getInstance().showTwoAuth(uid, phoneNumber, username, password);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // Below API 19 nothing is set, so the navigation bar stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // With the sticky immersive flag, a swipe shows the bar briefly and then it hides
            // again.
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }
}
