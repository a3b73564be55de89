/*
 * Pays from the game through XdSdk.payForProduct and judges each route by the codes NativeSide
 * records. Code 17 is XD_PAYRESULT_SUCCESS, 18 is XD_PAYRESULT_FAIL and 19 is XD_PAYRESULT_CANCEL.
 * Most tests log in as a guest, open the pay screen, tap a payment button and read the codes.
 * Static payment flags are restored in @After or finally blocks because they outlive a single
 * test.
 */
package com.garrerex.YGFamily.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.PaymentActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xd.sdklib.R;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import host.AccountServer;
import host.Host;
import host.NativeSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Paying from the game through XdSdk; the billing stand-ins answer unpaid unless a test sets them paid. */
@RunWith(RobolectricTestRunner.class)
public class XdSdkPayTest {
    private final Host host = new Host();
    private AppActivity game;
    private AccountServer server;

    @Before
    public void startGame() throws Exception {
        game = host.startGame();
        server = AccountServer.start();
    }

    @After
    public void unpaid() {
        // Clears both static paid flags so that a paid answer set in one test does not carry into
        // the next.
        ReflectionHelpers.setStaticField(PayTask.class, "paid", false);
        ReflectionHelpers.setStaticField(PaymentActivity.class, "paid", false);
    }

    /**
     * Settles first so that queued results arrive, then drains CALLS, so each call returns only
     * the codes recorded since the previous one.
     */
    private List<String> codes() throws Exception {
        host.settle();
        List<String> codes = new ArrayList<>(NativeSide.CALLS);
        NativeSide.CALLS.clear();
        return codes;
    }

    private XDPayActivity payScreen(int price, int count) throws Exception {
        // getOrderId yields a new id per call, and the wait step lets the pay activity come to the
        // front before it is returned.
        XdSdk.payForProduct(XdSdk.getOrderId(), "gem", "Gems", price, count, "s1", "r1", "ext");
        host.step("wait");
        return (XDPayActivity) host.front();
    }

    /**
     * Discards the login codes so that later assertions see only payment results.
     */
    private void guest() throws Exception {
        XdSdk.loginWithGuester();
        host.settle();
        codes();
    }

    @Test
    public void payNeedsALoginAndAPriceAndCountAndOrdersNothingWithout() throws Exception {
        int orders = server.orders.size();
        // Before any login the result is 18 with a login message. After login, a zero price or a
        // zero count each gives 18 with the parameter message, no screen opens and the server's
        // order count is unchanged.
        XdSdk.payForProduct("o1", "gem", "Gems", 6, 1, "s1", "r1", "ext");
        assertEquals(Arrays.asList("code 18 param login first"), codes());
        guest();
        XdSdk.payForProduct("o1", "gem", "Gems", 0, 1, "s1", "r1", "ext");
        XdSdk.payForProduct("o1", "gem", "Gems", 6, 0, "s1", "r1", "ext");
        assertEquals(Arrays.asList("code 18 param 参数错误", "code 18 param 参数错误"), codes());
        assertTrue(host.front() instanceof AppActivity);
        assertEquals(orders, server.orders.size());
    }

    @Test
    public void payScreenShowsTheOrderAndClosingCancels() throws Exception {
        guest();
        XDPayActivity pay = payScreen(6, 2);
        // The amount is price times count shown with one decimal: 6 × 2 gives 12.0. A guest shows
        // the guest-account label as the user name.
        assertEquals("12.0元", ((TextView) pay.findViewById(R.id.pay_amount)).getText().toString());
        assertEquals("Gems", ((TextView) pay.findViewById(R.id.pay_productName)).getText().toString());
        assertEquals("游客账号", ((TextView) pay.findViewById(R.id.pay_username)).getText().toString());
        // Both the close button and the back key cancel with code 19 and an empty message.
        host.step("tap pay_close");
        payScreen(6, 1);
        host.step("back");
        assertEquals(Arrays.asList("code 19 param ", "code 19 param "), codes());
    }

    @Test
    public void alipayIsOrderedSignedAndAnswersUnpaidUnlessPaid() throws Exception {
        guest();
        XDPayActivity pay = payScreen(6, 1);
        // While the Alipay request runs, the WeChat button is disabled. The unpaid answer reports
        // 19, and the screen finishes on the next wait.
        host.step("tap pay_alipay_commit");
        assertFalse(pay.findViewById(R.id.pay_wechat_commit).isEnabled());
        assertEquals(Arrays.asList("code 19 param "), codes());
        host.step("wait");
        assertTrue(pay.isFinishing());
        ReflectionHelpers.setStaticField(PayTask.class, "paid", true);
        payScreen(6, 1);
        host.step("tap pay_alipay_commit");
        assertEquals(Arrays.asList("code 17 param "), codes());
    }

    @Test
    public void weChatIsChargedThroughPingppOrWeChatItself() throws Exception {
        guest();
        payScreen(6, 1);
        // Here WeChat is charged through Pingpp's PaymentActivity, so its paid flag decides
        // between 19 and 17.
        host.step("tap pay_wechat_commit");
        assertEquals(Arrays.asList("code 19 param "), codes());
        ReflectionHelpers.setStaticField(PaymentActivity.class, "paid", true);
        payScreen(6, 1);
        host.step("tap pay_wechat_commit");
        assertEquals(Arrays.asList("code 17 param "), codes());

        // With pingpp_wx_status false, WeChat is paid directly. If WeChat is missing, the payment
        // cancels with an install toast. A WeChat PayResp with ERR_OK, sent through the game's
        // onActivityResult (which AppActivity forwards to XDCore), gives 17 and closes the pay
        // screen.
        XDPlatform.pingpp_wx_status = false;
        try {
            payScreen(6, 1);
            host.step("tap pay_wechat_commit");
            assertEquals(Arrays.asList("code 19 param "), codes());
            assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

            XDPayActivity pay = payScreen(6, 1);
            PayResp answer = new PayResp();
            answer.errCode = BaseResp.ErrCode.ERR_OK;
            Bundle bundle = new Bundle();
            answer.toBundle(bundle);
            org.robolectric.Shadows.shadowOf(game).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(bundle));
            assertEquals(Arrays.asList("code 17 param "), codes());
            assertTrue(pay.isFinishing());
        } finally {
            XDPlatform.pingpp_wx_status = true;
        }
    }

    @Test
    public void hiddenWeChatAndPressedButtonsWaitThreeSeconds() throws Exception {
        guest();
        // hideWX hides both the WeChat button and the recommendation row. The finally block clears
        // the static flag again.
        XdSdk.hideWX();
        try {
            XDPayActivity pay = payScreen(6, 1);
            assertEquals(View.GONE, pay.findViewById(R.id.pay_wechat_commit).getVisibility());
            assertEquals(View.GONE, pay.findViewById(R.id.pay_recommand).getVisibility());
        } finally {
            XDPlatform.hideWX = false;
        }
        XDPayActivity pay = payScreen(6, 1);
        // A pressed button is disabled, and idling the main looper for three seconds enables it
        // again.
        pay.findViewById(R.id.pay_alipay_commit).performClick();
        assertFalse(pay.findViewById(R.id.pay_alipay_commit).isEnabled());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(pay.findViewById(R.id.pay_alipay_commit).isEnabled());
    }

    @Test
    public void anEmulatorThatMayNotPayCancelsWithoutOrdering() throws Exception {
        guest();
        int orders = server.orders.size();
        // With the no-pay emulator type, payForProduct cancels with 19 and a toast before any
        // order reaches the server. Both static emulator settings are put back in the finally
        // block.
        XDCore.getInstance().setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_NO_PAY);
        try {
            XdSdk.payForProduct("o9", "gem", "Gems", 6, 1, "s1", "r1", "ext");
            assertEquals(Arrays.asList("code 19 param "), codes());
            assertEquals("请前往手机客户端充值！", ShadowToast.getTextOfLatestToast());
            assertEquals(orders, server.orders.size());
        } finally {
            ReflectionHelpers.setStaticField(XDCore.class, "isAlipayEmulator", false);
            XDCore.setEmulatorPayType(XDCore.EmulatorPayType.XD_EMULATOR_WITH_PAY);
        }
    }
}
