/* Stand-in for the video-ad SDK's playback callback (the ad SDK is not rebuilt here). */
package com.md.listener;

public interface OnPlayListenner {
    void onPlayFinish();

    void onPlayFail(String reason);

    void onVideoDetailClose();

    void onDownloadAction();
}
