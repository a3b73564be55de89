/*
 * Holds the content of one WeChat share: a type that selects which fields the sender reads, a
 * scene, text and URLs, and an image or thumbnail given either as a Bitmap or as a file path. By
 * default it is a text share to a chat session. share hands the object to XDWXShare.share, which
 * reads its fields later on a background thread.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class XDWXShareObject {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_WEB = 4;

    /**
     * The scene values are the SDK's own constants, so getScene is copied straight into the
     * request.
     */
    public static final int SCENE_SESSION = SendMessageToWX.Req.WXSceneSession;
    public static final int SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline;
    public static final int SCENE_FAVOURITE = SendMessageToWX.Req.WXSceneFavorite;

    private int scene = SCENE_SESSION;
    private int type = TYPE_TEXT;

    private String title;
    private String description;
    private String text;
    private Bitmap imageData;
    private Bitmap thumbData;
    private String imagePath;
    private String musicUrl;
    private String videoUrl;
    private String webPageUrl;
    private String thumbPath;

    public void setScene(int scene) {
        this.scene = scene;
    }

    /**
     * Should be one of the TYPE_ constants; any other value makes share send nothing.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public int getScene() {

        return scene;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getThumbData() {
        return thumbData;
    }

    public String getText() {
        return text;
    }

    public Bitmap getImageData() {
        return imageData;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    /**
     * The overloads write separate fields; if both image forms are set, the Bitmap is used and the
     * path ignored, and the same holds for setThumb.
     */
    public void setImage(Bitmap imageData) {
        this.imageData = imageData;
    }

    public void setImage(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setThumb(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * The sender compresses this Bitmap but does not recycle it, so it stays usable by the caller.
     */
    public void setThumb(Bitmap thumbData) {
        this.thumbData = thumbData;
    }

    /**
     * Returns before the request is sent; changing fields afterwards can still change what is
     * shared, since the worker thread reads this object later.
     */
    public void share() {
        XDWXShare.share(this);
    }
}
