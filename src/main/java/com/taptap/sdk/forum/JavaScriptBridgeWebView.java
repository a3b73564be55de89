package com.taptap.sdk.forum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A web view that talks to its page: the page posts {"handlerName", "data", "callbackId"} to
 * window.TapTapBridgeNative.postMessage, which reaches the Java handler of that name; its response goes
 * back to the page's TapTapBridge._handleMessageFromNative as {"responseId", "responseData"}.
 * callHandler sends {"handlerName", "data"} the other way.
 */
public class JavaScriptBridgeWebView extends WebView {
    public interface JsMessageHandler {
        void handle(Object data, JsResponse response);
    }

    /** The way back to the page's call. */
    public class JsResponse {
        private final String callbackId;

        JsResponse(String callbackId) {
            this.callbackId = callbackId;
        }

        public void send(String data) {
            if (callbackId == null) return;
            try {
                toPage(new JSONObject().put("responseId", callbackId).put("responseData", data));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Map<String, JsMessageHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public JavaScriptBridgeWebView(Context context) {
        this(context, null);
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "TapTapBridgeNative");
    }

    public void registerHandler(String name, JsMessageHandler handler) {
        handlers.put(name, handler);
    }

    public void callHandler(String name, String data) {
        try {
            toPage(new JSONObject().put("handlerName", name).put("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message from the page, handed to its handler on the main thread. */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject m = new JSONObject(message);
            final JsMessageHandler handler = handlers.get(m.optString("handlerName"));
            final Object data = m.has("data") ? new JSONTokener(m.get("data").toString()).nextValue() : null;
            final JsResponse response = new JsResponse(m.optString("callbackId", null));
            if (handler != null) main.post(() -> handler.handle(data, response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void toPage(final JSONObject message) {
        main.post(() -> evaluateJavascript("window.TapTapBridge && TapTapBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ")", null));
    }
}
