/*
 * Tests the live page that XDLive opens over the game, under Robolectric. Each test opens the page
 * through XDLive's static calls. It reaches the page's fragment and web view by reflection,
 * through the static field homeFragment and the fragment's own fields. It plays the page by
 * posting bridge messages and reads the reply from the last evaluated JavaScript. After every
 * action the test calls host.settle() before it asserts. The heard list records the open and close
 * callbacks, and later invokeFunc results, in the order they arrive.
 */
package com.zenlelix.xdlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.garrerex.YGFamily.sdk.XdSdk;
import com.zenlelix.xdlive.view.HomeFragment;
import com.zenlelix.xdlive.view.widget.JavaScriptBridgeWebView;

import host.Host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The live page as the game opens it through XDLive, its page played by posting to the bridge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the page's embedded close image as the device does
public class LiveTest {
    private final Host host = new Host();
    /**
     * Tests compare this list as a whole, so both the order and the count of callbacks matter.
     */
    private final List<String> heard = new ArrayList<>();
    private AppActivity game;

    @Before
    public void start() throws Exception {
        game = host.startGame();
        // Clears any fragment left by an earlier test in the same JVM, so live() gives null until
        // this test opens the page.
        ReflectionHelpers.setStaticField(XDLive.class, "homeFragment", null);
        XDLive.setCallback(new XDLive.XDLiveCallback() {
            @Override
            public void onXDLiveOpen() {
                heard.add("open");
            }

            @Override
            public void onXDLiveClosed() {
                heard.add("closed");
            }
        });
    }

    /**
     * Reads XDLive's static fragment; it is null until a logged-in open has run.
     */
    private HomeFragment live() {
        return ReflectionHelpers.getStaticField(XDLive.class, "homeFragment");
    }

    private JavaScriptBridgeWebView page() {
        return ReflectionHelpers.getField(live(), "webview");
    }

    /** What the page was last sent through the bridge. */
    private String toPage() throws Exception {
        // Only the last evaluated script is returned, so each check must come straight after the
        // message it answers.
        host.settle();
        return shadowOf(page()).getLastEvaluatedJavascript();
    }

    /** A request of the page itself, or of something it loads. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns mainFrame, and isForMainFrame() reports that value.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    private void fromPage(String handler, String callbackId, String data) throws Exception {
        // org.json drops a key whose value is null, so a call with a null callbackId sends no
        // callbackId at all.
        page().postMessage(new JSONObject().put("handlerName", handler).put("callbackId", callbackId).put("data", data).toString());
        host.settle();
    }

    @Test
    public void liveOpensOnlyLoggedInWithItsArgumentsAndCloses() throws Exception {
        XDLive.openXDLive(game, "game");
        host.settle();
        // An open before login creates no fragment.
        assertNull(live());
        XdSdk.loginWithGuester();
        host.settle();
        game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        XDLive.openXDLive(game, "game");
        host.settle();
        HomeFragment first = live();
        XDLive.openXDLive(game, "game", "https://live.example/room/1");
        host.settle();
        // Opening again with a URL while the first page shows replaces it, and the first dialog is
        // gone.
        assertTrue(first.getDialog() == null || !first.getDialog().isShowing());
        Bundle args = live().getArguments();
        assertEquals(Arrays.asList("game", XdSdk.getAccessToken(), "https://live.example/room/1"),
                Arrays.asList(args.getString("app_id"), args.getString("token"), args.getString("url")));
        HomeFragment second = live();
        XDLive.closeXDLive();
        host.settle();
        assertFalse(second.getDialog() != null && second.getDialog().isShowing());
        // One open and one close for each fragment: the second open is heard before the first
        // fragment's close, and closeXDLive closes the second.
        assertEquals(Arrays.asList("open", "open", "closed", "closed"), heard);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());

        XDLive.openXDLive(game, "game");
        // Two opens back to back, with no settle between them, still leave one showing dialog.
        XDLive.openXDLive(game, "game");
        host.settle();
        assertTrue(live().getDialog().isShowing());
    }

    @Test
    public void pageBridgeCallsReachTheirHandlersAndInvokeFuncReachesThePage() throws Exception {
        XdSdk.loginWithGuester();
        host.settle();
        XDLive.openXDLive(game, "game");
        host.settle();
        fromPage("supportHandlers", "c1", null);
        // The reply to supportHandlers carries the handler list, which names getOauthInfoSilent,
        // under callback id c1.
        assertTrue(toPage().contains("getOauthInfoSilent") && toPage().contains("c1"));
        fromPage("getSdkVersion", "c2", null);
        assertTrue(toPage().contains("V1.2.2"));
        fromPage("getOauthInfoSilent", "c3", null);
        assertTrue(toPage().contains(XdSdk.getAccessToken()));
        fromPage("getDeviceInfo", "c4", null);
        assertTrue(toPage().contains("c4"));
        fromPage("getDeviceStatus", "c5", null);
        assertTrue(toPage().contains("c5"));
        View close = ReflectionHelpers.getField(live(), "closeButton");
        fromPage("hideCloseButton", null, "{}");
        assertEquals(View.INVISIBLE, close.getVisibility());
        fromPage("showCloseButton", null, null);
        assertEquals(View.VISIBLE, close.getVisibility());
        View loading = ReflectionHelpers.getField(live(), "loading");
        fromPage("showLoading", null, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        fromPage("hideLoading", null, null);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // No assertion follows, so this only requires that removeCache is handled without an
        // exception.
        fromPage("removeCache", null, null);
        List<Uri[]> chosen = new ArrayList<>();
        // The file chooser starts an activity for a result on the game; delivering RESULT_OK with
        // a data URI hands the callback a one-element array holding that URI.
        shadowOf(page()).getWebChromeClient().onShowFileChooser(page(), chosen::add, null);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), Arrays.asList(chosen.get(0)));
        fromPage("sendAnalyticsEvent", "c6", "{\"eventName\":\"watch\",\"properties\":{\"room\":1}}");
        // The analytics event is expected as a recorded TapDB call of the form "event NAME
        // PROPERTIES".
        assertTrue(com.tapdb.sdk.TapDB.CALLS.contains("event watch {\"room\":1}"));

        // Sent before loadComplete, this call never reports back: heard ends without "early".
        XDLive.invokeFunc(new JSONObject().put("fn", "early"), result -> heard.add("early"));
        fromPage("loadComplete", null, null);
        XDLive.invokeFunc(new JSONObject().put("fn", "ping"), result -> heard.add(result.toString()));
        String call = toPage();
        assertTrue(call.contains("invokeFunc") && call.contains("ping"));
        // The call sits as escaped JSON inside the script, so the pattern allows backslashes
        // around the quotes; for text like callbackId\":\"X\" it yields X.
        String id = call.replaceAll(".*callbackId\\\\+\":\\\\+\"([^\\\\\"]*).*", "$1");
        // A reply names the waiting call by responseId, and its responseData object is what the
        // callback receives, here printed as {"pong":1}.
        page().postMessage(new JSONObject().put("responseId", id).put("responseData", new JSONObject().put("pong", 1)).toString());
        host.settle();
        assertEquals(Arrays.asList("open", "{\"pong\":1}"), heard);
    }

    @Test
    public void aPageThatFailsShowsTheErrorViewWhoseRetryReloadsAndBackGoesBackFirst() throws Exception {
        XdSdk.loginWithGuester();
        host.settle();
        XDLive.openXDLive(game, "game");
        host.settle();
        JavaScriptBridgeWebView page = page();
        String home = shadowOf(page).getLastLoadedUrl();
        View error = ReflectionHelpers.getField(live(), "errorContainer");
        // An error for a sub-resource leaves the error view hidden and the page where it was.
        shadowOf(page).getWebViewClient().onReceivedError(page, request(false), null);
        host.settle();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals(home, shadowOf(page).getLastLoadedUrl());
        // A main-frame error shows the error view and loads about:blank.
        shadowOf(page).getWebViewClient().onReceivedError(page, request(true), null);
        host.settle();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        ((View) ReflectionHelpers.getField(live(), "refreshButton")).performClick();
        // The test expects the reload only after two seconds of main-looper time have passed.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        host.settle();
        assertEquals(home, shadowOf(page).getLastLoadedUrl());

        android.app.Dialog dialog = live().getDialog();
        // With history, back goes back once inside the page; without it, the next back closes the
        // dialog.
        shadowOf(page).setCanGoBack(true);
        host.step("back");
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        host.step("back");
        assertFalse(dialog.isShowing());
    }
}
