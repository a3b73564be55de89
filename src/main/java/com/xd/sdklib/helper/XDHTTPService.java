/*
 * Routes GET, form POST and raw-entity POST calls through one request path on a shared cached
 * thread pool, adding cookies from the client's store for the URL's host. Each response body is
 * parsed as any JSON value and dispatched to the handler on the main looper. A 2xx object or array
 * goes to onSuccess, and any other status goes to onFailure with the same value. A body that is
 * not JSON gives onFailure(status), and a failed request gives onFailure(exception). onFinish runs
 * after each of these. getImage uses the same request path but reports only a decoded bitmap.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.sdklib.helper.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The SDK's HTTP client: requests run on a background thread and answer on the main thread. The
 * system property "xd.api.host" (e.g. http://127.0.0.1:8080), when set, replaces the scheme and host
 * of every URL, keeping its path.
 */
public class XDHTTPService {
    public interface bitmapHandler {
        void onSuccess(Bitmap bitmap);
    }

    /** The shared client: its cookie store goes with each request. */
    public static class Client {
        /**
         * Null until setCookieStore is called; while it is null, no Cookie header is sent.
         */
        private PersistentCookieStore cookieStore;

        public void setCookieStore(PersistentCookieStore cookieStore) {
            this.cookieStore = cookieStore;
        }
    }

    private static final Client CLIENT = new Client();
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static Client inistallize_client() {
        return CLIENT;
    }

    public static void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
        // The params' string form is appended after '&' or '?', depending on whether the URL
        // already has a query.
        send("GET", params == null ? url : url + (url.contains("?") ? "&" : "?") + params, null, null, handler);
    }

    public static void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
        // A null params object still sends an empty body, so the request stays a POST with
        // Content-Type set.
        send("POST", url, params == null ? "" : params.toString(), "application/x-www-form-urlencoded", handler);
    }

    public static void post(String url, StringEntity entity, String contentType, JsonHttpResponseHandler handler) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The entity is written out in full on the caller's thread, so a write failure throws
            // there rather than reaching the handler.
            entity.writeTo(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        send("POST", url, new String(body.toByteArray(), StandardCharsets.UTF_8), contentType, handler);
    }

    public static void getImage(final String url, final bitmapHandler handler) {
        WORKER.execute(() -> {
            try {
                // The HTTP status is ignored; an error page body simply fails to decode.
                byte[] bytes = request("GET", url, null, null).body;
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Bytes that do not decode give a null bitmap and no callback at all; IO failures
                // are only printed.
                if (bitmap != null) MAIN.post(() -> handler.onSuccess(bitmap));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private static void send(final String method, final String url, final String body, final String contentType,
            final JsonHttpResponseHandler handler) {
        WORKER.execute(() -> {
            Runnable answer;
            try {
                final Response r = request(method, url, body, contentType);
                final Object json = parse(r.body);
                // Only 2xx counts as success. The error is built in advance and names the status
                // and the original URL.
                final boolean ok = r.status >= 200 && r.status < 300;
                final Throwable error = new IOException("HTTP " + r.status + " for " + url);
                // The dispatch runs inside this runnable on the main thread, so handler methods
                // are never called from the worker.
                answer = () -> {
                    if (json instanceof JSONObject) {
                        if (ok) handler.onSuccess(r.status, (JSONObject) json);
                        else handler.onFailure(error, (JSONObject) json);
                    } else if (json instanceof JSONArray) {
                        if (ok) handler.onSuccess((JSONArray) json);
                        else handler.onFailure(error, (JSONArray) json);
                    } else {
                        // Non-JSON or empty bodies, and bare JSON values such as a string or
                        // number, end here with only the status.
                        handler.onFailure(r.status);
                    }
                };
            } catch (final IOException e) {
                answer = () -> handler.onFailure(e);
            }
            // The lambda below needs an effectively final variable, and answer is assigned in two
            // branches.
            final Runnable outcome = answer;
            MAIN.post(() -> {
                outcome.run();
                // onFinish runs in the same main-thread task, right after the success or failure
                // call.
                handler.onFinish();
            });
        });
    }

    private static Object parse(byte[] body) {
        try {
            return new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    private static final class Response {
        int status;
        byte[] body;
    }

    private static Response request(String method, String url, String body, String contentType) throws IOException {
        URL u = new URL(url);
        String host = System.getProperty("xd.api.host");
        if (host != null && !host.isEmpty()) {
            u = new URL(host + u.getFile());
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Connecting waits at most 10 s and each read at most 15 s. In send, a timeout is an
        // IOException and reaches onFailure(exception).
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        if (CLIENT.cookieStore != null) {
            // Cookies are chosen by the original URL's host, not by the override host.
            String cookies = CLIENT.cookieStore.cookieHeader(new URL(url).getHost());
            if (!cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response r = new Response();
        r.status = c.getResponseCode();
        // A status of 400 or above reads the error stream, which can be null; the body then stays
        // empty.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream; the > 0 test also stops on a
                // zero-length read.
                for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        }
        r.body = out.toByteArray();
        return r;
    }
}
