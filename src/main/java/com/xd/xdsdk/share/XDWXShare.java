/*
 * Sends a share request to WeChat through the WeChat open SDK, built from the fields of an
 * XDWXShareObject. share first checks XDCore.isInited. It then starts a new background thread that
 * dispatches on the object's type to one builder. Each builder fills a WXMediaMessage, optional
 * PNG thumbnail bytes, a transaction id and the scene, and passes the request to the API object
 * from WXAPIHelper.getWxApi(). A refused request or an unreadable file surfaces as an IOException,
 * which share catches and reports through the static callback on that background thread.
 */
package com.xd.xdsdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.xd.sdklib.helper.WXAPIHelper;
import com.xd.xdsdk.XDCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class XDWXShare {

    private static final String TAG = XDWXShare.class.getSimpleName();

    /**
     * Receives share results; the failure hook is called from the worker thread started by share,
     * not from the caller's thread.
     */
    public interface XDWXShareCallback {
        void onWXShareSucceed();

        void onWXShareFailed(String msg);
    }

    /**
     * A single static callback shared by every share call; it is read only when a failure is
     * reported, so a later setWXShareCallBack also replaces it for requests still in flight.
     */
    private static XDWXShareCallback xdwxShareCallback;

    public static void setWXShareCallBack(XDWXShareCallback wxShareCallBack) {
        xdwxShareCallback = wxShareCallBack;
    }

    public static XDWXShareCallback getWXShareCallback() {
        return xdwxShareCallback;
    }

    /**
     * Returns at once; each call builds and sends its request on its own new thread, so the caller
     * learns of failures only through the callback.
     */
    public static void share(final XDWXShareObject wxShareContent) {
        // Before init nothing is sent and no callback fires; the only trace is this log line.
        if (!XDCore.isInited()) {
            Log.e(TAG, "SDK should be inited first");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null object is dropped silently, with no callback.
                    if (wxShareContent == null) {
                        return;
                    }
                    // A type outside the five TYPE_ constants matches no case, so nothing is sent
                    // and no callback fires.
                    switch (wxShareContent.getType()) {
                        case XDWXShareObject.TYPE_TEXT:
                            shareText(wxShareContent);
                            break;
                        case XDWXShareObject.TYPE_IMAGE:
                            shareImage(wxShareContent);
                            break;
                        case XDWXShareObject.TYPE_MUSIC:
                            shareMusic(wxShareContent);
                            break;
                        case XDWXShareObject.TYPE_VIDEO:
                            shareVideo(wxShareContent);
                            break;
                        case XDWXShareObject.TYPE_WEB:
                            shareWeb(wxShareContent);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Covers refused requests and file errors such as a missing image or thumbnail
                    // path; the message is the exception's toString, e.g. "java.io.IOException:
                    // WeChat refused the request".
                    if (xdwxShareCallback != null) {
                        xdwxShareCallback.onWXShareFailed(e.toString());
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * For a text share the text goes into the WXTextObject, while the title and description go on
     * the message.
     */
    private static void shareText(XDWXShareObject wxShareContent) throws IOException {
        WXTextObject textObj = new WXTextObject();
        textObj.text = wxShareContent.getText();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        // A false result from sendReq is turned into an IOException so that it reaches
        // onWXShareFailed through the catch in share.
        if (!WXAPIHelper.getWxApi().sendReq(req)) throw new IOException("WeChat refused the request");
    }


    /**
     * The in-memory Bitmap takes precedence over the path, for the image and for the thumbnail
     * alike; if neither image source is set, the method returns without sending or calling back.
     */
    private static void shareImage(XDWXShareObject wxShareContent) throws IOException {
        WXImageObject wxImageObject = null;
        if (wxShareContent.getImageData() != null) {
            wxImageObject = new WXImageObject(wxShareContent.getImageData());
        } else if (wxShareContent.getImagePath() != null) {
            wxImageObject = new WXImageObject();
            // With a path, the SDK object carries only the path, not image bytes.
            wxImageObject.setImagePath(wxShareContent.getImagePath());
        }
        byte[] thumb = null;
        if (wxShareContent.getThumbData() != null) {
            // The caller's Bitmap is not recycled because the caller still owns it; the one
            // decoded from thumbPath is created here, so it is recycled after compression.
            thumb = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            thumb = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }
        if (wxImageObject != null) {
            shareImage(wxImageObject, thumb, wxShareContent);
        }
    }

    /**
     * Builds and sends the image request; a null thumb leaves the message's thumbData unset.
     */
    private static void shareImage(WXImageObject imgObj, byte[] thumb, XDWXShareObject wxShareContent) throws IOException {
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (thumb != null) {
            msg.thumbData = thumb;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = wxShareContent.getScene();
        if (!WXAPIHelper.getWxApi().sendReq(req)) throw new IOException("WeChat refused the request");
    }

    /**
     * Music, video and web shares follow one pattern: the URL goes on the media object, then the
     * optional thumbnail, Bitmap before path. A thumbnail file that can't be opened aborts the
     * share with an IOException before anything is sent.
     */
    private static void shareMusic(XDWXShareObject wxShareContent) throws IOException {
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = wxShareContent.getMusicUrl();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        if (!WXAPIHelper.getWxApi().sendReq(req)) throw new IOException("WeChat refused the request");
    }

    private static void shareVideo(XDWXShareObject wxShareContent) throws IOException {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = wxShareContent.getVideoUrl();

        // Here the media object is passed through the constructor rather than assigned to
        // mediaObject as in the text and music paths.
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        if (!WXAPIHelper.getWxApi().sendReq(req)) throw new IOException("WeChat refused the request");
    }

    private static void shareWeb(XDWXShareObject wxShareContent) throws IOException {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = wxShareContent.getWebPageUrl();

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = wxShareContent.getTitle();
        msg.description = wxShareContent.getDescription();
        if (wxShareContent.getThumbData() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbData(), false);
        } else if (wxShareContent.getThumbPath() != null) {
            msg.thumbData = bmpToByteArray(wxShareContent.getThumbPath(), true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = wxShareContent.getScene();

        if (!WXAPIHelper.getWxApi().sendReq(req)) throw new IOException("WeChat refused the request");
    }

    /**
     * Joins the type prefix and the current time in milliseconds. For example, "img" at
     * millisecond 12345 gives "img12345", and a null type gives "12345". Two calls with the same
     * type in the same millisecond produce the same id.
     */
    private static String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    //压缩
    private static byte[] bmpToByteArray(String bmpPath, boolean needRecycle) throws IOException {
        // A missing file throws FileNotFoundException, an IOException, which travels up to the
        // failure callback.
        FileInputStream fis = new FileInputStream(bmpPath);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(fis);
        } finally {
            // Closing in finally releases the file even if decoding throws.
            fis.close();
        }
        return bmpToByteArray(bitmap, needRecycle);
    }

    /**
     * Encodes the Bitmap as PNG; PNG is lossless, so the quality value 100 has no effect on the
     * output.
     */
    private static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling has to come after compress, once the bytes are already in the output stream;
        // after it the Bitmap can't be drawn or compressed again.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        output.close();
        return result;
    }
}
