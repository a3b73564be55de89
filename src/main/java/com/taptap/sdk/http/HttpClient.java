/*
 * Sends GET and POST requests with form-encoded parameters and signs each one with the token that
 * is current at call time. The work runs on a shared cached thread pool. The whole response body
 * is read, taken from the error stream when the status is 400 or above, and parsed as a JSON
 * object. The result, or the IO or JSON failure, is posted to the main looper. Any JSON object
 * body reaches onSuccess whatever the HTTP status, so callers must check its content.
 */
package com.taptap.sdk.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.taptap.sdk.AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TapTap open API's client: requests carry the current token as a MAC authorization, run on a
 * background thread and answer on the main thread. The system property "xd.api.host", when set,
 * replaces the scheme and host of every URL, keeping its path.
 */
public class HttpClient {
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailure(Throwable ex);
    }

    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void get(String url, Map<String, String> params, ResultCallback<JSONObject> callback) {
        // Parameters are appended with '&' when the URL already has a query, otherwise with '?'.
        // Null or empty params leave the URL unchanged. For example, url?x=1 with {a: "b c"}
        // becomes url?x=1&a=b+c.
        send("GET", params == null || params.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form(params), null, callback);
    }

    public static void post(String url, Map<String, String> params, ResultCallback<JSONObject> callback) {
        // form needs non-null params here; the encoded pairs become the request body.
        send("POST", url, form(params), callback);
    }

    private static String form(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // Each key and value is encoded on its own, with spaces turned into '+', so both
                // must be non-null.
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    private static void send(final String method, final String url, final String body, final ResultCallback<JSONObject> callback) {
        // The token is read on the calling thread before the task is queued, so a later token
        // change does not affect this request.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        WORKER.execute(() -> {
            try {
                URL u = new URL(url);
                String host = System.getProperty("xd.api.host");
                HttpURLConnection c = (HttpURLConnection) (host == null || host.isEmpty() ? u : new URL(host + u.getFile())).openConnection();
                c.setRequestMethod(method);
                // The signature is computed over the original URL u, not the overridden one.
                if (token != null) c.setRequestProperty("Authorization", authorization(token, method, u));
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = c.getResponseCode();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // getErrorStream may return null; the loop below then treats the body as empty.
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                // An empty body or a non-object body throws JSONException here and is reported
                // through onFailure.
                final JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                MAIN.post(() -> callback.onSuccess(json));
            } catch (IOException | JSONException e) {
                MAIN.post(() -> callback.onFailure(e));
            }
        });
    }

    /** MAC access authentication: the token id, a time stamp, a nonce and their HMAC with the MAC key. */
    private static String authorization(AccessToken token, String method, URL url) throws IOException {
        // The timestamp is in whole seconds since the epoch.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        // The nonce is the first 8 characters of a random UUID, which are hex digits only.
        String nonce = UUID.randomUUID().toString().substring(0, 8);
        // An explicit port is used as given; otherwise the scheme's default applies, for example
        // 443 for https.
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        // The signed text holds the timestamp, nonce, method, path with query, host and port, one
        // per line. It then ends with an empty extension line and its newline.
        String text = ts + "\n" + nonce + "\n" + method + "\n" + url.getFile() + "\n" + url.getHost() + "\n" + port + "\n\n";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.mac_key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // NO_WRAP keeps the Base64 signature on a single line so it fits in the header value.
            String sign = Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return "MAC id=\"" + token.kid + "\",ts=\"" + ts + "\",nonce=\"" + nonce + "\",mac=\"" + sign + "\"";
        } catch (java.security.GeneralSecurityException e) {
            // The error is wrapped as IOException so that send's catch reports it through
            // onFailure.
            throw new IOException(e);
        }
    }
}
