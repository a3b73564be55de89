/*
 * Tests the forum board reached through TapTapAPIHelper: the unread-count query and its ten-second
 * reuse, the board's article list, paging by pulling up at the bottom, the detail web view, and
 * sign-in callbacks. The @Before starts the account server and resets AppBoard's static
 * lastFetchTime. It also registers one status handler that appends every result to heard, so each
 * test reads the results in call order.
 */
package com.taptap.sdk.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.forum.JavaScriptBridgeWebView;
import com.taptap.sdk.widget.refresh.PullRefreshLayout;
import com.xd.sdklib.helper.api.TapTapAPIHelper;

import host.AccountServer;
import host.Host;
import host.NativeSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The TapTap forum board and sign-in handler, opened from the game through TapTapAPIHelper. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    private AppActivity game;

    @Before
    public void start() throws Exception {
        game = host.start(AppActivity.class);
        AccountServer.start();
        // lastFetchTime is static and outlives a test; zeroing it makes the first query fetch
        // instead of reusing a list from an earlier test.
        ReflectionHelpers.setStaticField(AppBoard.class, "lastFetchTime", 0L);
        TapTapAPIHelper.init(game, "game");
        AppBoard.init(game);
        AppBoard.setAppBoardStatusHandler(new AppBoard.AppBoardStatusHandler() {
            @Override
            public void onSuccess(int count) {
                heard.add("unread " + count);
            }

            @Override
            public void onFailed(Throwable e) {
                heard.add("failed");
            }
        });
    }

    @Test
    public void statusCountsUnseenArticlesAndReusesTheListForTenSeconds() throws Exception {
        AppBoard.queryAppBoardStatus();
        host.settle();
        String server = System.getProperty("xd.api.host");
        // Pointing the API host at an address the test expects to be unreachable makes any real
        // fetch fail. The second query still reports 3 because it falls inside the ten-second
        // reuse window. Only after lastFetchTime is zeroed does the third query fetch and report
        // failure.
        System.setProperty("xd.api.host", "http://127.0.0.1:1");
        try {
            AppBoard.queryAppBoardStatus();
            host.settle();
            ReflectionHelpers.setStaticField(AppBoard.class, "lastFetchTime", 0L);
            AppBoard.queryAppBoardStatus();
            host.settle();
        } finally {
            // Restoring the host in finally keeps a failed assertion from leaving the bad address
            // for later tests.
            System.setProperty("xd.api.host", server);
        }
        assertEquals(Arrays.asList("unread 3", "unread 3", "failed"), heard);
    }

    @Test
    public void forumListsSavesAndPagesArticlesAndShowsTheirDetail() throws Exception {
        TapTapAPIHelper.forum(game, "game");
        host.step("wait");
        AppBoardActivity forum = (AppBoardActivity) host.front();
        ListView list = (ListView) forum.findViewById(id(forum, "list"));
        // Once the board has listed these three articles, the next status query reports 0 unread.
        assertEquals(3, list.getAdapter().getCount());
        AppBoard.queryAppBoardStatus();
        host.settle();
        assertEquals(Arrays.asList("unread 0"), heard);

        PullRefreshLayout pull = (PullRefreshLayout) forum.findViewById(id(forum, "pullRefresh"));
        // Each pass scrolls to the last row and drags up from y=300 to y=100, which loads more
        // articles; after two passes the list holds 6.
        for (int i = 0; i < 2; i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            host.settle();
            long t = SystemClock.uptimeMillis();
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
            host.settle();
        }
        assertEquals(6, list.getAdapter().getCount());

        JavaScriptBridgeWebView detail = (JavaScriptBridgeWebView) forum.findViewById(id(forum, "detail"));
        // Clicking position 1 slides the detail view in to translationX 0 and loads an
        // entry-redirect URL whose encoded JSON names article game-1-2.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, detail.getTranslationX(), 0f);
        assertTrue(shadowOf(detail).getLastLoadedUrl().contains("entry-redirect?to=" + com.taptap.sdk.SdkUtils.urlEncode(
                "{\"uri\":\"tapitk://forum/article?id=game-1-2\"}")));
        // After the page reports loadComplete, a further article click is expected to run
        // redirectPageEvent JavaScript in that page.
        detail.postMessage("{\"handlerName\":\"loadComplete\"}");
        host.settle();
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(detail).getLastEvaluatedJavascript().contains("redirectPageEvent"));
        // Back slides the detail view off to the right again; close then finishes the board
        // activity.
        forum.findViewById(id(forum, "back")).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(detail.getTranslationX() > 0);
        forum.findViewById(id(forum, "close")).performClick();
        assertTrue(forum.isFinishing());
    }

    @Test
    public void tapTapSignInLogsInThroughTheAccountServerUnlessCancelled() throws Exception {
        host.startGame();
        // Of the cancel, error and success callbacks, only the successful login is expected to
        // produce a native call, one starting with "code 2 ".
        TapTapAPIHelper.INSTANCE.getCallback().onCancel();
        TapTapAPIHelper.INSTANCE.getCallback().onError(new RuntimeException("no network"));
        AccessToken token = new AccessToken();
        token.kid = "kid-1";
        token.mac_key = "key";
        token.token_type = "mac";
        token.access_token = "tap-token";
        token.mac_algorithm = "hmac-sha-1";
        TapTapAPIHelper.INSTANCE.getCallback().onSuccess(new LoginResponse(token));
        host.settle();
        assertEquals(1, NativeSide.CALLS.size());
        assertTrue(NativeSide.CALLS.get(0).startsWith("code 2 "));
    }

    private static int id(android.app.Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }
}
