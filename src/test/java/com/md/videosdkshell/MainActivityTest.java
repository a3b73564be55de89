/*
 * Robolectric tests of the demo activity. After setup and a drained main looper, the ready toast
 * is shown and the settings menu item can be found and clicked. Each play button adds exactly one
 * completion toast while the SDK is initialised and none after VideoSdk.unInit. The click helper
 * resolves view ids by name and drains the looper, so toasts posted by a click are counted.
 */
package com.md.videosdkshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.xd.sdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void demoStartsReadyWithItsMenuUnderTheActionBar() {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Toasts posted during startup only appear once the main looper runs its queued tasks.
        ShadowLooper.idleMainLooper();
        assertEquals("已经准备好", ShadowToast.getTextOfLatestToast());
        assertNotNull(demo.getSupportActionBar());
        RoboMenu menu = new RoboMenu(demo);
        assertTrue(demo.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertTrue(shadowOf(demo).clickMenuItem(R.id.action_settings));
    }

    @Test
    public void eachPlayButtonPlaysOnlyWhenTheSdkCanPlay() {
        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        for (String button : new String[] {"stimulate_video", "interstitial_video"}) {
            // Counting toasts around each click proves that one click gives exactly one toast, not
            // only that the latest text matches.
            int before = ShadowToast.shownToastCount();
            click(demo, button);
            assertEquals(before + 1, ShadowToast.shownToastCount());
            assertEquals("播放完成", ShadowToast.getTextOfLatestToast());
        }
        VideoSdk.unInit(demo);
        int before = ShadowToast.shownToastCount();
        click(demo, "stimulate_video");
        click(demo, "interstitial_video");
        assertEquals(before, ShadowToast.shownToastCount());
    }

    private static void click(MainActivity demo, String id) {
        demo.findViewById(demo.getResources().getIdentifier(id, "id", demo.getPackageName())).performClick();
        ShadowLooper.idleMainLooper();
    }
}
