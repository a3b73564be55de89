/*
 * Turns a WebView into a two-way message bridge. Java registers named handlers for the page to
 * call, and callHandler calls the page's handlers, keeping an optional callback under a generated
 * id until the page answers with that id as responseId. Incoming messages arrive through the
 * XDLiveBridgeNative interface and are handled on the main looper. Every outgoing message is also
 * posted there, because evaluateJavascript must run on the UI thread.
 */
package com.zenlelix.xdlive.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A web view whose page and Java call each other's handlers by name. The page posts
 * {"handlerName", "data", "callbackId"} or {"responseId", "responseData"} to
 * window.XDLiveBridgeNative.postMessage; Java sends the same shapes to the page's
 * XDLiveBridge._handleMessageFromNative.
 */
public class JavaScriptBridgeWebView extends WebView {
    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback callback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }

    /**
     * Handler names in registration order, which getRegisteredHandlerNameList copies; registering
     * a name again replaces its handler.
     */
    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();
    /**
     * Callbacks waiting for the page's answer, keyed by callback id. Each is removed when its
     * first answer arrives, so a repeated answer with the same id finds nothing and is dropped.
     */
    private final Map<String, WebViewJavascriptBridgeResponseCallback> waiting = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pre-incremented at use, so the first id sent is java_cb_1, then java_cb_2.
     */
    private int nextCallbackId;

    public JavaScriptBridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "XDLiveBridgeNative");
    }

    public void registerHandler(String name, WebViewJavascriptBridgeHandler handler) {
        handlers.put(name, handler);
    }

    public List<String> getRegisteredHandlerNameList() {
        return new ArrayList<>(handlers.keySet());
    }

    public void callHandler(String name, String data) {
        callHandler(name, data, null);
    }

    public void callHandler(String name, Object data, WebViewJavascriptBridgeResponseCallback callback) {
        try {
            JSONObject message = new JSONObject().put("handlerName", name).put("data", data);
            if (callback != null) {
                String id = "java_cb_" + (++nextCallbackId);
                waiting.put(id, callback);
                message.put("callbackId", id);
            }
            toPage(message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message from the page: a call of a Java handler, or the answer to a call of the page's. */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            final JSONObject m = new JSONObject(message);
            // Answers carry their payload under responseData and calls carry it under data; value
            // turns a string holding a JSON object into a parsed object.
            final Object data = value(m, m.has("responseId") ? "responseData" : "data");
            // JavascriptInterface methods run on a WebView background thread, so the lookup and
            // the handler run on the main thread instead.
            main.post(() -> {
                if (m.has("responseId")) {
                    WebViewJavascriptBridgeResponseCallback callback = waiting.remove(m.optString("responseId"));
                    if (callback != null) callback.onResult(data);
                    return;
                }
                WebViewJavascriptBridgeHandler handler = handlers.get(m.optString("handlerName"));
                // A call without callbackId expects no answer, so the response callback given to
                // the handler sends nothing when it is used.
                final String callbackId = m.optString("callbackId", null);
                // An unknown handler name is ignored, and the page gets no answer for that call.
                if (handler != null) handler.handler(data, result -> {
                    if (callbackId == null) return;
                    try {
                        toPage(new JSONObject().put("responseId", callbackId).put("responseData", result));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                });
            });
        } catch (JSONException e) {
            // Malformed JSON from the page is only logged, and nothing is dispatched.
            e.printStackTrace();
        }
    }

    private static Object value(JSONObject m, String key) throws JSONException {
        if (!m.has(key)) return null;
        Object v = m.get(key);
        // For example, the string {"a":1} (leading spaces allowed) becomes a JSONObject, while
        // "[1]", plain text and non-string values pass through unchanged.
        return v instanceof String && ((String) v).trim().startsWith("{") ? new JSONTokener((String) v).nextValue() : v;
    }

    private void toPage(final JSONObject message) {
        // The leading guard makes the call do nothing when the page has not defined XDLiveBridge.
        // The message is quoted so that it reaches the page as a single string argument.
        main.post(() -> evaluateJavascript("window.XDLiveBridge && XDLiveBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ")", null));
    }
}
