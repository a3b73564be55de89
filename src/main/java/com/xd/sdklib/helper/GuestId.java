package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The guest account this device holds for an app, "" when it has none yet.
 */
public class GuestId {
    private static final String PREFS_NAME = "XDGuestId";
    private final SharedPreferences prefs;
    private final String appId;

    public GuestId(Context context, String appId) {
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
        this.appId = appId;
    }

    public String getGuestId() {
        return prefs.getString(appId, "");
    }

    public void setGuestId(String guestId) {
        prefs.edit().putString(appId, guestId).commit();
    }
}
