/*
 * Keeps one MAC token cached in memory and mirrors it as a JSON string under the "access_token"
 * key of the private "taptap" preferences. getCurrentAccessToken loads it from the preferences on
 * first use, once the SDK context is set. setCurrentAccessToken replaces the cached token and
 * rewrites or clears the stored copy. toJson and fromJson are the only bridge between the fields
 * and the stored text.
 */
package com.taptap.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TapTap MAC token the TapTap sign-in stored, kept in the SDK's preferences.
 */
public class AccessToken {
    private static final String KEY = "access_token";
    private static AccessToken current;
    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    public static AccessToken getCurrentAccessToken() {
        // Preferences are read only while nothing is cached. A missing or unparsable stored value
        // leaves current null, so the next call reads the preferences again.
        if (current == null && TapTapSdk.context != null) {
            String json = TapTapSdk.context.getSharedPreferences("taptap", Context.MODE_PRIVATE).getString(KEY, null);
            if (json != null) current = fromJson(json);
        }
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // The cache is set even without a context, so the token lasts for the process but is not
        // persisted.
        current = token;
        if (TapTapSdk.context != null) {
            TapTapSdk.context.getSharedPreferences("taptap", Context.MODE_PRIVATE).edit()
                    .putString(KEY, token == null ? null : token.toJson()).commit();
        }
    }

    private String toJson() {
        try {
            return new JSONObject().put("kid", kid).put("access_token", access_token).put("token_type", token_type)
                    .put("mac_key", mac_key).put("mac_algorithm", mac_algorithm).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AccessToken fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            AccessToken t = new AccessToken();
            // optString returns "" for a missing key, so absent fields come back as empty strings,
            // not null.
            t.kid = o.optString("kid");
            t.access_token = o.optString("access_token");
            t.token_type = o.optString("token_type");
            t.mac_key = o.optString("mac_key");
            t.mac_algorithm = o.optString("mac_algorithm");
            return t;
        } catch (JSONException e) {
            return null;
        }
    }
}
