/*
 * Tests the real-name dialogs for a guest account logged in through XdSdk. @Before starts the game
 * and the account server, logs in, and clears the native call log. It also zeroes
 * VerificationHelper's static lastSentMillis, so timing from an earlier test does not carry over.
 * Screens are driven by host.step lines such as "type name X" and "tap submit". Results reach
 * heard through codes(), whose argument marks which listener answered.
 */
package com.xd.sdk.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.garrerex.YGFamily.sdk.XdSdk;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.OnResultListener;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The real-name screens as the SDK opens them for a logged-in account of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private AppActivity game;
    private AccountServer server;

    @Before
    public void logIn() throws Exception {
        game = host.startGame();
        server = AccountServer.start();
        XdSdk.loginWithGuester();
        host.settle();
        NativeSide.CALLS.clear();
        ReflectionHelpers.setStaticField(com.xd.sdk.security.VerificationHelper.class, "lastSentMillis", 0L);
    }

    private void step(String... lines) throws Exception {
        // Settling once after all the lines lets account-server replies land before the caller
        // asserts.
        for (String line : lines) host.step(line);
        host.settle();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private JSONObject user(String state) throws Exception {
        // The dialog reads authoriz_state: "1" is answered at once with code 2, while "0" opens
        // the form.
        return new JSONObject().put("authoriz_state", state).put("access_token", XdSdk.getAccessToken());
    }

    @Test
    public void realNameDialogChecksTheFormAndAnswersTwoOnceVerified() throws Exception {
        RealNameDialog.checkRealName(game, user("1"), codes(""));
        assertEquals(Arrays.asList("2"), heard);
        RealNameDialog.checkRealName(game, user("0"), codes(""));
        // Submit checks that a name is given, then that an ID is given, then that the ID is valid.
        // Each failure is shown as an alert while the dialog stays open.
        step("wait", "tap submit");
        assertEquals("请填写真实姓名", alert());
        step("type name 张三", "tap submit");
        assertEquals("请填写真实有效证件信息", alert());
        step("type id_number 1234", "tap submit");
        assertEquals("请输入有效身份信息", alert());
        assertTrue(showing(RealNameDialog.class));
        step("type id_number 110101199003070011", "tap submit");
        assertEquals(Arrays.asList("2", "2"), heard);
        assertFalse(showing(RealNameDialog.class));
    }

    @Test
    public void leavingTheRealNameDialogAsksFirstUnlessATemporaryAccount() throws Exception {
        // The third argument marks a temporary account. Without it, close asks first and the
        // negative button answers 5. With it, close dismisses at once and answers nothing.
        new RealNameDialog(game, XdSdk.getAccessToken(), false, false, codes("")).show();
        step("wait", "tap close");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList("5"), heard);
        new RealNameDialog(game, XdSdk.getAccessToken(), true, false, codes("")).show();
        step("wait", "tap close");
        assertEquals(Arrays.asList("5"), heard);
        assertFalse(showing(RealNameDialog.class));
    }

    @Test
    public void bothStepsInOrderThenTheSuccessPageReachTheGameListener() throws Exception {
        RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
        step("wait");
        RealNameAndPhoneDialog dialog = (RealNameAndPhoneDialog) host.front();
        EditText name = (EditText) view(dialog, "et_auth_name");
        // The name field drops Latin letters and digits as they are set, keeping only the Chinese
        // characters.
        name.setText("Li李四4");
        assertEquals("李四", name.getText().toString());
        step("type et_auth_number 12345", "tap bt_nextStep1");
        assertEquals("请输入有效身份信息", ShadowToast.getTextOfLatestToast());
        step("type et_auth_number 110101199003070011", "tap bt_nextStep1");
        // A valid ID moves the pager from the name page (0) to the phone page (1).
        ViewPager pager = pager(dialog);
        assertEquals(1, pager.getCurrentItem());
        // The short phone number fails the format check before any code is checked. The next steps
        // request a code, and the wrong code 000000 comes back as an alert.
        step("type et_auth_country_code 86", "type et_auth_phone_number 1390000", "type et_auth_verify_code 1", "tap bt_auth_verify_submit");
        assertEquals("请输入有效手机号信息", ShadowToast.getTextOfLatestToast());
        step("type et_auth_phone_number 13900000000", "tap bt_auth_verify_action");
        step("type et_auth_verify_code 000000", "tap bt_auth_verify_submit");
        assertEquals("验证码错误", alert());
        // server.sms returns the code sent to that number, so this submit succeeds. It moves to
        // the success page (2) and stores the phone on XDUser.
        step("type et_auth_verify_code " + server.sms("13900000000"), "tap bt_auth_verify_submit");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("13900000000", XDUser.getUser().getPhone());
        step("tap bt_auth_finish");
        // Finishing reports code 25 to the native side with an empty param.
        assertEquals(Arrays.asList("code 25 param "), NativeSide.CALLS);
    }

    @Test
    public void aUserWithOneStepDoneStartsAtTheOtherAndCloseAnswersPerStrict() throws Exception {
        // With authoriz_state 1 the name step counts as done, so the dialog opens on the phone
        // page.
        XDUser.setAuthoriz_state(1);
        new RealNameAndPhoneDialog(game, XdSdk.getAccessToken(), codes("+"), 3).show();
        step("wait");
        RealNameAndPhoneDialog dialog = (RealNameAndPhoneDialog) host.front();
        assertEquals(1, pager(dialog).getCurrentItem());
        assertEquals(View.VISIBLE, view(dialog, "et_auth_phone_number").getVisibility());
        // The real_name.close_unable local broadcast hides both close and back.
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent("real_name.close_unable"));
        host.settle();
        assertEquals(View.INVISIBLE, view(dialog, "iv_auth_close").getVisibility());
        assertEquals(View.INVISIBLE, view(dialog, "iv_auth_back").getVisibility());
        dialog.dismiss();

        XDUser.setAuthoriz_state(0);
        XDUser.setPhone("13800000000");
        // With the phone known but the name unverified, only the name step remains, so its button
        // reads 提交. Closing answers according to strict: 2 gives code 2, 1 gives 5 with
        // REALNAME_CANCEL, and 0 gives 2.
        for (int strict : new int[] {2, 1, 0}) {
            new RealNameAndPhoneDialog(game, XdSdk.getAccessToken(), codes("+"), strict).show();
            step("wait");
            assertEquals("提交", ((android.widget.Button) view((Dialog) host.front(), "bt_nextStep1"))
                    .getText().toString());
            step("tap iv_auth_close");
        }
        assertEquals(Arrays.asList("2", "5REALNAME_CANCEL", "2"), heard);
        // With both steps done, checkRealName answers 2 at once. With a JSON-null phone it opens
        // the dialog, and close answers 5 for strict 1.
        RealNameAndPhoneDialog.checkRealName(game, new JSONObject().put("authoriz_state", 1).put("phone", "138"),
                codes("both"), 1);
        assertEquals("both2", heard.get(3));
        RealNameAndPhoneDialog.checkRealName(game, new JSONObject().put("authoriz_state", 1).put("phone", JSONObject.NULL),
                codes("null"), 1);
        step("wait", "tap iv_auth_close");
        assertEquals("null5", heard.get(4));
        // With a null listener, close still dismisses the dialog.
        new RealNameAndPhoneDialog(game, XdSdk.getAccessToken(), null, 1).show();
        step("wait", "tap iv_auth_close");
        assertFalse(showing(RealNameAndPhoneDialog.class));

        // When opened through openRealNameAndPhoneDialog, cancelling reaches the native side as
        // code 26 with REALNAME_CANCEL rather than reaching a listener.
        RealNameAndPhoneDialog.openRealNameAndPhoneDialog();
        step("wait", "tap iv_auth_close");
        assertEquals(Arrays.asList("code 26 param REALNAME_CANCEL"), NativeSide.CALLS);
    }

    /** Hears results as code, or as code and message for "+", or with a prefix. */
    private OnResultListener codes(final String how) {
        return new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                // For example, codes("both") hearing code 2 records "both2", and codes("") records
                // just "2".
                heard.add(how.equals("+") ? code + msg : how + code);
            }
        };
    }

    private static boolean showing(Class<? extends Dialog> type) {
        boolean open = false;
        // The isShowing check matters because the shown-dialog list also holds dialogs that have
        // since been dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) open |= type.isInstance(d) && d.isShowing();
        return open;
    }

    private static View view(Dialog dialog, String name) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    private static ViewPager pager(RealNameAndPhoneDialog dialog) {
        android.view.ViewGroup box = (android.view.ViewGroup) view(dialog, "ll_vp_container");
        return (ViewPager) box.getChildAt(0);
    }
}
