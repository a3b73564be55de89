/*
 * Plain stand-in for the video-ad SDK (an ad service, not rebuilt here): it is ready once asked, has no
 * ad to show, so a video "plays" straight through to onPlayFinish; unInit makes it not ready again.
 * Callbacks arrive on the main thread, as the SDK's would.
 */
package com.md.videosdkshell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.md.listener.OnPlayListenner;
import com.md.listener.OnReadyListenner;

public class VideoSdk {
    private static final String TAG = "VideoSdk";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean ready;

    public static void setDebugModel(boolean debug) {
        Log.d(TAG, "debug " + debug);
    }

    public static void inReady(final OnReadyListenner listener) {
        ready = true;
        MAIN.post(listener::onIsReady);
    }

    public static boolean isCanPlay() {
        return ready;
    }

    public static void playStimulateVideo(boolean debug, OnPlayListenner listener) {
        play("stimulate", listener);
    }

    public static void playInterstitialVideo(boolean debug, OnPlayListenner listener) {
        play("interstitial", listener);
    }

    private static void play(String kind, final OnPlayListenner listener) {
        System.out.println("VideoSdk: play " + kind + " video");
        MAIN.post(ready ? listener::onPlayFinish : () -> listener.onPlayFail("not ready"));
    }

    public static void unInit(Context context) {
        ready = false;
        System.out.println("VideoSdk: unInit");
    }
}
