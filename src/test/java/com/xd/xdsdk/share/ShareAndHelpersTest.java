/*
 * Tests sharing through XDWXShare and several SDK helpers from the game activity. The helpers
 * cover ad-SDK channel and registration events, TapDB forwarding, device info, per-user privacy
 * times, the persisted device id and one-shot callbacks. XDAdSdk and TapDB keep static CALLS logs,
 * which @Before clears so each test sees only its own calls. sent() waits for the activity a share
 * starts and decodes its extras back into a SendMessageToWX.Req.
 */
package com.xd.xdsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.garrerex.YGFamily.sdk.XdSdk;
import com.tapdb.sdk.TapDB;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.xd.ads.XDAdSdk;
import com.xd.sdk.Callback;
import com.xd.sdk.Callbacks;
import com.xd.sdk.Device;
import com.xd.sdklib.helper.AdSdkUtill;
import com.xd.sdklib.helper.AndNativeInfo;
import com.xd.sdklib.helper.PrivacyItemUtil;
import com.xd.sdklib.helper.TapDBUtil;
import com.xd.sdklib.helper.WXEntryActivity;
import com.xd.xdsdk.XDCore;

import host.AccountServer;
import host.Host;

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
import org.robolectric.util.ReflectionHelpers;

/** WeChat share and the SDK's helper calls, from the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndHelpersTest {
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private AppActivity game;

    @Before
    public void start() throws Exception {
        game = host.start(AppActivity.class);
        AccountServer.start();
        XDAdSdk.CALLS.clear();
        TapDB.CALLS.clear();
    }

    private SendMessageToWX.Req sent() throws Exception {
        // The share may start its activity later. This polls up to 100 times at 20 ms, about two
        // seconds, draining the main looper each time until a start is queued.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // getNextStartedActivity consumes the intent, so each call to sent() reads the next share.
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (toWeChat == null) return null;
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(toWeChat.getExtras());
        return req;
    }

    @Test
    public void shareSendsEachKindToWeChatOnlyAfterInit() throws Exception {
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new android.content.pm.ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        // Installing a package named com.tencent.mm lets the SDK find the app; the share intent is
        // expected to target that package.
        shadowOf(game.getPackageManager()).installPackage(weChat);
        XDWXShare.setWXShareCallBack(new XDWXShare.XDWXShareCallback() {
            @Override
            public void onWXShareSucceed() {
                heard.add("ok");
            }

            @Override
            public void onWXShareFailed(String msg) {
                heard.add("failed " + msg);
            }
        });
        // With XDCore.isInited false, the text share must start nothing. After initSdk and a
        // settle, the same object is sent with its scene and text.
        ReflectionHelpers.setStaticField(XDCore.class, "isInited", false);
        XDWXShareObject text = new XDWXShareObject();
        text.setType(XDWXShareObject.TYPE_TEXT);
        text.setText("hello");
        text.setScene(SendMessageToWX.Req.WXSceneTimeline);
        XDWXShare.share(text);
        Thread.sleep(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        XdSdk.initSdk("game", "key", "secret", 1);
        host.settle();
        XDWXShare.share(text);
        SendMessageToWX.Req req = sent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((com.tencent.mm.opensdk.modelmsg.WXTextObject) req.message.mediaObject).text);

        XDWXShareObject image = new XDWXShareObject();
        image.setType(XDWXShareObject.TYPE_IMAGE);
        image.setImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        image.setThumb(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        XDWXShare.share(image);
        // The image share must carry non-empty thumbnail bytes built from the 4x4 thumb.
        assertTrue(sent().message.thumbData.length > 0);
        XDWXShareObject music = new XDWXShareObject();
        music.setType(XDWXShareObject.TYPE_MUSIC);
        music.setMusicUrl("https://game.example/theme.mp3");
        XDWXShare.share(music);
        assertEquals("https://game.example/theme.mp3", ((com.tencent.mm.opensdk.modelmsg.WXMusicObject) sent().message.mediaObject).musicUrl);
        XDWXShareObject video = new XDWXShareObject();
        video.setType(XDWXShareObject.TYPE_VIDEO);
        video.setVideoUrl("https://game.example/trailer.mp4");
        XDWXShare.share(video);
        assertEquals("https://game.example/trailer.mp4", ((com.tencent.mm.opensdk.modelmsg.WXVideoObject) sent().message.mediaObject).videoUrl);
        XDWXShareObject web = new XDWXShareObject();
        web.setType(XDWXShareObject.TYPE_WEB);
        web.setWebPageUrl("https://game.example/");
        web.share();
        assertEquals("https://game.example/", ((com.tencent.mm.opensdk.modelmsg.WXWebpageObject) sent().message.mediaObject).webpageUrl);
        // Clearing the bitmap thumb and giving a path that does not exist makes this share fail
        // with FileNotFoundException. That failure reaches the callback as the first heard entry,
        // and the loop waits up to about two seconds for it.
        image.setThumb((Bitmap) null);
        image.setThumb("/no/such/thumb.png");
        XDWXShare.share(image);
        for (int i = 0; i < 100 && heard.isEmpty(); i++) Thread.sleep(20);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // WXEntryActivity turns each response code into a callback: ERR_OK gives ok, and the
        // others give failed with the code's name.
        for (int code : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = code;
            entry.onResp(resp);
        }
        assertTrue(heard.get(0).startsWith("failed java.io.FileNotFoundException"));
        assertEquals(Arrays.asList("ok", "failed ERR_USER_CANCEL", "failed ERR_AUTH_DENIED"), heard.subList(1, 4));
    }

    @Test
    public void adSdkReadsItsChannelAndSendsRegistrationOncePerId() throws Exception {
        // channel and channelName are static and would otherwise keep values set by earlier tests.
        ReflectionHelpers.setStaticField(AdSdkUtill.class, "channel", null);
        ReflectionHelpers.setStaticField(AdSdkUtill.class, "channelName", null);
        // This wrapper serves the system assets instead of the game's, so initAdSdk returns null
        // and later events send nothing.
        Context noConfig = new ContextWrapper(game) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertNull(AdSdkUtill.initAdSdk(noConfig, "game"));
        AdSdkUtill.sendEvent(AdSdkUtill.EVENT_LOGIN, "x");
        assertTrue(XDAdSdk.CALLS.isEmpty());

        assertEquals("XD official", AdSdkUtill.initAdSdk(game, "game"));
        AdSdkUtill.sendSessionEvent(AdSdkUtill.EVENT_ON_RESUME, game);
        // Registration is sent once per unique id: u1 twice and u2 once give two action 20
        // entries.
        AdSdkUtill.sendRegisterEventWithUniqueId(game, "u1", "phone");
        AdSdkUtill.sendRegisterEventWithUniqueId(game, "u1", "phone");
        AdSdkUtill.sendRegisterEventWithUniqueId(game, "u2", "phone");
        // The log opens with the debug and init calls made by initAdSdk, then session 25 for the
        // resume event.
        assertEquals(Arrays.asList("debug false", "init game xd_official XD official", "session 25",
                "action 20 {\"method\":\"phone\",\"isSuccess\":\"1\"}", "action 20 {\"method\":\"phone\",\"isSuccess\":\"1\"}"),
                XDAdSdk.CALLS);
    }

    @Test
    public void tapDbDeviceInfoPrivacyTimesDeviceIdAndCallbacks() throws Exception {
        // Each TapDBUtil call is forwarded to TapDB in order; resume and stop log the activity's
        // simple class name.
        TapDBUtil.init(game, "game", "xd", "1.0.0");
        TapDBUtil.setLevel(3);
        TapDBUtil.setUser("u1");
        TapDBUtil.setServer("s1");
        TapDBUtil.setName("Hero");
        TapDBUtil.onResume(game);
        TapDBUtil.onStop(game);
        assertEquals(Arrays.asList("init game xd 1.0.0", "level 3", "user u1", "server s1", "name Hero",
                "resume AppActivity", "stop AppActivity"), TapDB.CALLS);

        JSONObject info = AndNativeInfo.getAndNativeInfo(game);
        // IMEI comes back as an empty string rather than missing, and a null context gives null
        // rather than throwing.
        assertEquals("", info.getString("IMEI"));
        assertTrue(info.getString("os_version").startsWith("Android "));
        assertEquals("com.xd.byg.zenlelix", info.getString("app_package"));
        assertTrue(info.has("ANID") && info.has("build_serial"));
        assertNull(AndNativeInfo.getAndNativeInfo(null));

        // Privacy times are kept per user id, with 0 for a user never updated.
        assertEquals(0, PrivacyItemUtil.getPrivacyTime(game, "u1"));
        PrivacyItemUtil.updatePrivacyTime(game, "u1", 1234L);
        assertEquals(1234L, PrivacyItemUtil.getPrivacyTime(game, "u1"));
        assertEquals(0, PrivacyItemUtil.getPrivacyTime(game, "u2"));

        XdSdk.initSdk("game", "key", "secret", 1);
        host.settle();
        String id = Device.instance().getId();
        // Dropping the singleton and clearing the xdsdk preferences still yields the same id, so
        // the id does not depend on those preferences alone.
        ReflectionHelpers.setStaticField(Device.class, "instance", null);
        game.getSharedPreferences("xdsdk", 0).edit().clear().commit();
        assertEquals(id, Device.instance().getId());

        String once = Callbacks.register(new Callback() {
            @Override
            public void onSuccess(Object... args) {
                heard.add("success " + args[0]);
            }

            @Override
            public void onFailure(Object... args) {
                heard.add("failure " + args[0]);
            }
        });
        // A registered callback fires once: after onSuccess, onFailure on the same key records
        // nothing.
        Callbacks.onSuccess(once, "a");
        Callbacks.onFailure(once, "b");
        assertEquals(Arrays.asList("success a"), heard);
    }
}
