/*
 * Holds the signed-in user's profile in a static cache backed by the "profile" preference entry.
 * getCurrentProfile fills the cache from the preferences on first use.
 * fetchProfileForCurrentAccessToken queries the profile endpoint with the client id; on a good
 * reply it replaces the cache and saves the raw data object before the callback sees the profile.
 * Both paths go through fromJson, so the stored form and the fetched form are the same JSON.
 */
package com.taptap.sdk;

import android.content.Context;

import com.taptap.sdk.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TapTap user of the current token; isCertified is -1 while unknown, above 0 once certified.
 */
public class Profile {
    static Profile profile;
    public String name;
    public String openid;
    /**
     * -1 marks unknown; fromJson uses the same default when "is_certified" is missing.
     */
    public int isCertified = -1;

    public static Profile getCurrentProfile() {
        if (profile == null && TapTapSdk.context != null) {
            String json = TapTapSdk.context.getSharedPreferences("taptap", Context.MODE_PRIVATE).getString("profile", null);
            try {
                if (json != null) profile = fromJson(new JSONObject(json));
            } catch (JSONException e) {
                profile = null;
            }
        }
        return profile;
    }

    public static Profile fromJson(JSONObject json) {
        Profile p = new Profile();
        p.name = json.optString("name");
        p.openid = json.optString("openid");
        p.isCertified = json.optInt("is_certified", -1);
        return p;
    }

    public static void save(JSONObject json) {
        if (TapTapSdk.context != null) {
            TapTapSdk.context.getSharedPreferences("taptap", Context.MODE_PRIVATE).edit().putString("profile", json.toString()).commit();
        }
    }

    public static void fetchProfileForCurrentAccessToken(final HttpClient.ResultCallback<Profile> callback) {
        HttpClient.get("https://openapi.service.example/account/profile/v1?client_id=" + TapTapSdk.getClientId(), null,
                new HttpClient.ResultCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // A reply with success false or with no data object becomes a failure
                        // carrying the whole reply text, so callers see a single failure path.
                        if (!result.optBoolean("success") || data == null) {
                            onFailure(new RuntimeException(result.toString()));
                            return;
                        }
                        // The cache is updated before saving and notifying, so getCurrentProfile
                        // called inside the callback already returns the new profile.
                        profile = fromJson(data);
                        save(data);
                        callback.onSuccess(profile);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        callback.onFailure(ex);
                    }
                });
    }
}
