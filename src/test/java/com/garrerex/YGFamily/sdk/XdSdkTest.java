/*
 * Drives the platform SDK the way the game does, through XdSdk and the SDK screens, using scripted
 * host steps such as "wait", "tap <id>", "type <id> <text>" and "back". Each test judges the
 * result by the codes that reach NativeSide, which follow Constants: 0 and 1 are init, 2 is login
 * success, 5 is login cancel, 7 is logout, 9 and 10 are platform enter and back, 12 is exit, 15
 * and 16 are account switch, and 25 is guest bind. Tests register their own user names on the
 * per-test account server, and they reset static flags they change in finally blocks.
 */
package com.garrerex.YGFamily.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.byg.zenlelix.wxapi.YGEntryActivity;
import com.xd.sdklib.helper.QQAPIHelper;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWebView;
import com.xd.xdsdk.XDCore;

import host.AccountServer;
import host.Host;
import host.NativeSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The platform SDK as the game drives it through XdSdk; results are the codes that reach the native
 * side. The SDK keeps its state in statics, so each test starts logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class XdSdkTest {
    private final Host host = new Host();
    private AppActivity game;
    private AccountServer server;

    @Before
    public void startGame() throws Exception {
        game = host.startGame();
        server = AccountServer.start();
        // Zeroing lastSentMillis makes the last SMS send look long past, so no send cooldown
        // carries over from an earlier test.
        ReflectionHelpers.setStaticField(com.xd.sdk.security.VerificationHelper.class, "lastSentMillis", 0L);
    }

    /**
     * Settles, then drains CALLS, so each call returns only the codes recorded since the previous
     * one.
     */
    private List<String> codes() throws Exception {
        host.settle();
        List<String> codes = new ArrayList<>(NativeSide.CALLS);
        NativeSide.CALLS.clear();
        return codes;
    }

    /**
     * Runs every scripted line in order, then settles once, so results queued by the last line
     * have arrived.
     */
    private void step(String... lines) throws Exception {
        for (String line : lines) host.step(line);
        host.settle();
    }

    /**
     * Opens the chooser, picks the account form, switches to registration and submits the password
     * twice. The new account ends up logged in, as storedTokenLogsIn and queriesAnswer rely on.
     */
    private void register(String name, String password) throws Exception {
        XdSdk.login();
        step("wait", "tap xd", "tap switchToRegister", "type reg_username " + name, "type reg_password " + password,
                "type reg_confirm " + password, "tap registerButton", "wait");
    }

    @Test
    public void initSucceedsOnceAndSetsTheOrientation() throws Exception {
        codes();
        // Clearing isInited lets initSdk run in full: with orientation 1 it reports code 0 and
        // sets sensor portrait. The second call reports nothing, yet its 0 still switches to
        // sensor landscape.
        ReflectionHelpers.setStaticField(XDCore.class, "isInited", false);
        XdSdk.setActivity(game);
        XdSdk.initSdk("game", "key", "secret", 1);
        assertEquals(Arrays.asList("code 0 param "), codes());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        XdSdk.setActivity(game);
        XdSdk.initSdk("game", "key", "secret", 0);
        assertEquals(Arrays.asList(), codes());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void loginWithNobodyOpensTheChooserWhoseCloseCancels() throws Exception {
        codes();
        // With nobody logged in, login opens the chooser with the WeChat, QQ, account and guest
        // options all visible. Closing it reports 5.
        XdSdk.login();
        step("wait");
        XDStartView chooser = XDStartView.getInstance();
        for (String id : new String[] {"weixin", "qq", "xd", "youke"}) {
            assertEquals(id, View.VISIBLE, chooser.findViewById(chooser.getResources().getIdentifier(id, "id",
                    chooser.getPackageName())).getVisibility());
        }
        step("tap close");
        assertEquals(Arrays.asList("code 5 param "), codes());

        // After hideGuest, the switch chooser has no guest view at all. Cancelling the switch by
        // close or by back reports 16 each time.
        XdSdk.hideGuest();
        XDCore.getInstance().accountSwitch(game);
        step("wait");
        assertNull(XDStartView.getInstance().findViewById(com.xd.sdklib.R.id.youke));
        step("tap close");
        assertEquals(Arrays.asList("code 16 param "), codes());
        XDCore.getInstance().accountSwitch(game);
        step("wait", "back");
        assertEquals(Arrays.asList("code 16 param "), codes());
        com.xd.xdsdk.XDPlatform.getInstance().setHideGuester(false);

        XDCore.getInstance().accountSwitch(game);
        // Picking the guest in the switcher reports 15. Logout then reports 7, and closing the
        // next chooser reports 5, in that order.
        step("wait", "tap youke", "wait");
        XdSdk.logout();
        XdSdk.login();
        step("wait", "tap close");
        assertEquals(Arrays.asList("code 15 param ", "code 7 param ", "code 5 param "), codes());
    }

    @Test
    public void accountLoginChecksFieldsAndPasswordThenLogsIn() throws Exception {
        register("carol", "carolpw");
        XdSdk.logout();
        codes();
        XdSdk.login();
        // Tapping login with an empty password moves focus to the password field and sends
        // nothing.
        step("wait", "tap xd", "type username carol", "tap loginButton");
        EditText password = (EditText) XDView.getInstance().findViewById(com.xd.sdklib.R.id.password);
        assertTrue(password.isFocused());
        step("type password wrong", "tap loginButton");
        // A wrong password shows the error dialog and sends no code at all.
        assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Arrays.asList(), codes());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        step("type password carolpw", "tap loginButton");
        // Login success carries a JSON param holding the access token, and the token is 32
        // characters long.
        assertEquals(Arrays.asList("code 2 param {\"access_token\": \"" + XdSdk.getAccessToken() + "\"}"), codes());
        assertEquals(32, XdSdk.getAccessToken().length());
    }

    @Test
    public void anAccountWithAPhoneLogsInWithTheSmsCodeAfterTheSecondStep() throws Exception {
        codes();
        XdSdk.login();
        // This account has a phone, so after the password step a verification dialog opens.
        // Tapping action sends an SMS code and disables the button.
        step("wait", "tap xd", "type username phoneuser", "type password secret1", "tap loginButton");
        step("wait", "tap action");
        Button action = (Button) ((android.app.Dialog) host.front()).findViewById(
                game.getResources().getIdentifier("action", "id", game.getPackageName()));
        assertFalse(action.isEnabled());
        // A wrong code leaves the user logged out. After 61 seconds of looper time the action
        // button is enabled again, and the code the server sent to the phone logs in with a single
        // result code.
        step("type code 000000", "tap submit");
        assertFalse(XdSdk.isLogined());
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(action.isEnabled());
        step("type code " + server.sms("13800000000"), "tap submit");
        assertTrue(XdSdk.isLogined());
        assertEquals(1, codes().size());
    }

    @Test
    public void threeWrongPasswordsBringTheCaptcha() throws Exception {
        XdSdk.login();
        step("wait", "tap xd", "type username dave", "type password nope");
        // Taps login four times with a wrong password and dismisses each error. The dialog then
        // shown holds a captcha image, and nobody is logged in.
        for (int i = 0; i < 4; i++) {
            step("tap loginButton");
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(com.xd.sdklib.R.id.captcha_image));
        assertFalse(XdSdk.isLogined());
    }

    @Test
    public void registerRefusesBadFormsAndLogsTheNewAccountIn() throws Exception {
        XdSdk.login();
        // A three-letter password is refused as too short, and a mismatched confirmation is
        // refused next.
        step("wait", "tap xd", "tap switchToRegister", "type reg_username erin", "type reg_password abc", "type reg_confirm abc",
                "tap registerButton");
        assertEquals("密码至少6位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        step("type reg_password abcdef", "type reg_confirm abcdeg", "tap registerButton");
        assertEquals("确认密码不相同", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Unticking the agreement checkbox disables the register button. Ticking it again and
        // fixing the confirmation registers and logs in a non-guest account.
        step("tap register_checkbox");
        assertFalse(XDView.getInstance().findViewById(com.xd.sdklib.R.id.registerButton).isEnabled());
        step("tap register_checkbox", "type reg_confirm abcdef", "tap registerButton");
        assertTrue(XdSdk.isLogined());
        assertFalse(XdSdk.isGuester());
    }

    @Test
    public void guestIsCreatedOnceAndReusedOnThisDevice() throws Exception {
        // Guest login keeps the created id. After logout, choosing the guest in the chooser logs
        // in with that same id, and its token param equals the user id.
        XdSdk.loginWithGuester();
        host.settle();
        assertTrue(XdSdk.isGuester());
        String guest = XdSdk.getUserId();
        XdSdk.logout();
        host.settle();
        XdSdk.login();
        step("wait", "tap youke");
        assertEquals(guest, XdSdk.getUserId());
        // Only the first three codes are checked: login, logout, and login again.
        assertEquals(Arrays.asList("code 2 param {\"access_token\": \"" + guest + "\"}", "code 7 param ",
                "code 2 param {\"access_token\": \"" + guest + "\"}"), codes().subList(0, 3));
    }

    @Test
    public void weChatAndQqLogInThroughTheirAnswers() throws Exception {
        XdSdk.login();
        // The WeChat button with WeChat not installed opens the web login. Finishing the callback
        // page closes the web screen.
        step("wait", "tap weixin", "wait");
        XDWebView web = (XDWebView) host.front();
        assertTrue(web.getIntent().getStringExtra("url").contains("oauth/weixin_login"));
        android.webkit.CookieManager.getInstance().setCookie("http://www.studio.example/", "sid=abc==");
        android.webkit.CookieManager.getInstance().setCookie("http://www.studio.example/", "lang=");
        android.webkit.WebView page = (android.webkit.WebView) web.findViewById(com.xd.sdklib.R.id.xd_web);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.sdkvendor.example/oauth/weixin_callback");
        assertTrue(web.isFinishing());
        // Cookies are kept in the XDCookies preferences under "<domain>|<name>". The value is
        // split only at the first '=', so "abc==" survives and an empty value is kept as "".
        android.content.SharedPreferences kept = game.getSharedPreferences("XDCookies", 0);
        assertEquals(Arrays.asList("abc==", ""), Arrays.asList(kept.getString(".studio.example|sid", null),
                kept.getString(".studio.example|lang", null)));
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        step("wait", "tap qq", "wait");
        web = (XDWebView) host.front();
        assertTrue(web.getIntent().getStringExtra("url").contains("/oauth/qqwrap"));
        page = (android.webkit.WebView) web.findViewById(com.xd.sdklib.R.id.xd_web);
        // QQ uses the wrapped web login; loading its callback URL is caught in
        // shouldOverrideUrlLoading and closes the screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.sdkvendor.example/m/oauth_callback");
        assertTrue(web.isFinishing());
        step("wait");

        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new android.content.pm.ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        // Once the WeChat package is installed, tapping weixin launches WeChat itself instead of
        // the web page.
        shadowOf(game.getPackageManager()).installPackage(weChat);
        XDStartView.getInstance().findViewById(com.xd.sdklib.R.id.weixin).performClick();
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getPackageName());
        codes();

        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A denied answer delivered to YGEntryActivity is handled before the next login starts.
        Robolectric.buildActivity(YGEntryActivity.class).create().get().onResp(denied);
        com.xd.xdsdk.XDPlatform.getInstance().loginWithWX(game);
        host.settle();
        // loginWithWX shows a progress dialog. A failed WeChat answer hides it, and an OK answer
        // with a code logs the user in.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
        SendAuth.Resp failed = new SendAuth.Resp();
        failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        Host.weChatAnswers(failed);
        host.settle();
        assertFalse(progress.isShowing());
        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.code = "wang-1";
        Host.weChatAnswers(ok);
        host.settle();
        assertTrue(XdSdk.isLogined());
        // A second OK answer does not bring up WXEntryActivity, and YGEntryActivity finishes
        // itself after handling an answer.
        Host.weChatAnswers(ok);
        host.settle();
        assertFalse(host.front() instanceof com.xd.sdklib.helper.WXEntryActivity);
        YGEntryActivity entry = Robolectric.buildActivity(YGEntryActivity.class).create().get();
        entry.onResp(ok);
        assertTrue(entry.isFinishing());
        XdSdk.logout();
        host.settle();

        // QQ's listener, given a token and openid, logs in. Of the three codes, the first and last
        // are login successes, and only those two are checked.
        QQAPIHelper.getLoginListener().onComplete(new JSONObject().put("access_token", "qq-token").put("openid", "qq-li"));
        host.settle();
        assertTrue(XdSdk.isLogined());
        List<String> codes = codes();
        assertEquals(3, codes.size());
        assertTrue(codes.get(0).startsWith("code 2 ") && codes.get(2).startsWith("code 2 "));
    }

    @Test
    public void storedTokenLogsInAgainWithoutTheChooserUntilLogout() throws Exception {
        register("fay", "faypass");
        String token = XdSdk.getAccessToken();
        // Clearing the in-memory user leaves only the stored token. Login then succeeds with that
        // same token without showing the chooser, and after logout the chooser is back.
        ReflectionHelpers.setStaticField(XDUser.class, "user", null);
        codes();
        XdSdk.login();
        host.settle();
        assertTrue(host.front() instanceof AppActivity);
        assertEquals(token, XdSdk.getAccessToken());
        XdSdk.logout();
        host.settle();
        assertEquals(Arrays.asList("code 2 param {\"access_token\": \"" + token + "\"}", "code 7 param "), codes());
        XdSdk.login();
        host.settle();
        assertTrue(host.front() instanceof XDStartView);
    }

    @Test
    public void userCenterShowsTheUserAndBindsAGuest() throws Exception {
        register("gus", "guspass");
        XdSdk.logout();
        XdSdk.loginWithGuester();
        host.settle();
        codes();
        XdSdk.enterPlatform();
        // The logout button asks for confirmation in a dialog instead of logging out at once.
        step("wait", "tap logoutButton");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // upgradeAcount binds the guest by logging in to an existing account. Entering the
        // platform reports 9, the bind reports 25, and the user counts as bound.
        step("tap upgradeAcount", "type username gus", "type password guspass", "tap loginButton");
        assertEquals(Arrays.asList("code 9 param ", "code 25 param "), codes());
        assertTrue(XdSdk.isBinded());

        XdSdk.enterPlatform();
        step("wait");
        // The user center now shows the bound account's name.
        assertEquals("gus", ((android.widget.TextView) XDView.getInstance().findViewById(com.xd.sdklib.R.id.username)).getText());
        step("tap service", "wait");
        XDWebView web = (XDWebView) host.front();
        assertTrue(web.getIntent().getBooleanExtra("openService", false));
        // The service page opens with openService set. Its three tabs can be tapped, its close
        // button finishes it, and closing the user center reports 10.
        for (String tab : new String[] {"xd_service_question", "xd_service_workorder", "xd_service_appeal"}) {
            web.findViewById(web.getResources().getIdentifier(tab, "id", web.getPackageName())).performClick();
        }
        web.findViewById(com.xd.sdklib.R.id.xd_service_close).performClick();
        assertTrue(web.isFinishing());
        step("wait", "tap close");
        assertEquals(Arrays.asList("code 9 param ", "code 10 param "), codes());
    }

    @Test
    public void securityPageShowsTheFailPageWhenItTimesOutAndBackLeavesIt() throws Exception {
        register("jan", "janpass");
        XdSdk.enterPlatform();
        step("wait", "tap security", "wait");
        XDWebView web = (XDWebView) host.front();
        assertTrue(web.getIntent().getStringExtra("url").contains("security"));
        android.webkit.WebView page = (android.webkit.WebView) web.findViewById(com.xd.sdklib.R.id.xd_web);
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.gamevendor.example/security/", null);
        // The page timeout runs on real time, so the test sleeps past ten seconds. After settling,
        // the web view holds loaded failure HTML with the connection-failed text.
        Thread.sleep(10_500);
        host.settle();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("网络连接失败"));
        // The back button of the web page returns to the user center.
        step("tap xd_service_back", "wait");
        assertTrue(host.front() instanceof XDView);
    }

    @Test
    public void sdkScreensOpenOnTheirOwnAndExitLeavesTheGame() throws Exception {
        // The login, two-step verification and user center screens each open directly from
        // XDViewActivity, with no login call first.
        XDViewActivity.showLogin(game);
        step("wait");
        assertNotNull(((XDView) host.front()).findViewById(com.xd.sdklib.R.id.loginButton));
        step("tap close");
        XDViewActivity.showTwoAuth(game, "1000", "13800000000", "phoneuser", "secret1");
        step("wait");
        assertTrue(host.front() instanceof com.xd.sdk.security.VerificationDialog);
        step("back");
        register("ida", "idapass");
        assertTrue(host.front() instanceof AppActivity);
        XDViewActivity.openUserCenter(game);
        step("wait");
        assertNotNull(((XDView) host.front()).findViewById(com.xd.sdklib.R.id.logoutButton));
        codes();
        // exit reports 12 with the exit message and finishes the game activity.
        XDCore.getInstance().exit(game);
        assertEquals(Arrays.asList("code 12 param 游戏退出"), codes());
        assertTrue(game.isFinishing());
    }

    @Test
    public void queriesAnswerFromTheLoggedInUser() throws Exception {
        // With nobody logged in, the queries answer false or empty strings.
        assertFalse(XdSdk.isLogined());
        assertFalse(XdSdk.isBinded());
        assertEquals("", XdSdk.getUserId());
        assertEquals("", XdSdk.getAccessToken());
        String order = XdSdk.getOrderId();
        // getOrderId gives 32 lowercase hex characters and a different id on each call.
        assertTrue(order.matches("[0-9a-f]{32}") && !order.equals(XdSdk.getOrderId()));
        assertFalse(XdSdk.isHideWX());
        XdSdk.enableCustomLogin(true);
        register("hal", "halpass");
        assertTrue(XdSdk.isLogined());
        assertEquals("hal", XDUser.getUserName());
    }

    @Test
    public void aClientOfAnotherPackageFailsInitAndRefusesLogin() throws Exception {
        try {
            codes();
            XdSdk.setActivity(game);
            // Initialising with the client id "other" fails with code 1. After that, login, logout
            // and account switch open no screen and report nothing until the static
            // isBundleIdError flag is cleared in finally.
            XdSdk.initSdk("other", "key", "secret", 1);
            assertEquals(Arrays.asList("code 1 param "), codes());
            XdSdk.login();
            XdSdk.logout();
            XDCore.getInstance().accountSwitch(game);
            host.settle();
            assertTrue(host.front() instanceof AppActivity);
            assertEquals(Arrays.asList(), codes());
        } finally {
            ReflectionHelpers.setStaticField(XDCore.class, "isBundleIdError", false);
        }
    }
}
