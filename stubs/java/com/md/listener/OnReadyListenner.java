/* Stand-in for the video-ad SDK's readiness callback (the ad SDK is not rebuilt here). */
package com.md.listener;

public interface OnReadyListenner {
    void onNotReady(String reason);

    void onIsReady();
}
