package com.xd.sdklib.helper.http;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Map;

/**
 * Cookies kept in preferences, one entry per domain and name; they go with every request to a host in
 * their domain.
 */
public class PersistentCookieStore {
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("XDCookies", 0);
    }

    public void addCookie(BasicClientCookie cookie) {
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain();
        prefs.edit().putString(domain + "|" + cookie.getName(), cookie.getValue()).commit();
    }

    /** The Cookie header for a host, or "" when no cookie is for it. */
    public String cookieHeader(String host) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String domain = e.getKey().substring(0, e.getKey().indexOf('|')).replaceFirst("^\\.", "");
            if (host.equals(domain) || host.endsWith("." + domain)) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(e.getKey().substring(e.getKey().indexOf('|') + 1)).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }
}
