/*
 * Keeps one access token string in private preferences; an empty string means no token.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's access token, kept on the device.
 */
public class XDStoreToken {
    private static final String PREFS_NAME = "XDStoreToken";
    private final SharedPreferences prefs;

    public XDStoreToken(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString("Token", "");
    }

    public void setToken(String token) {
        // commit writes before returning, so a new instance reads the token at once.
        prefs.edit().putString("Token", token).commit();
    }

    public void cleanToken() {
        setToken("");
    }
}
