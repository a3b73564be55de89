/*
 * Stores one timestamp per user in SharedPreferences, using the MD5 hex of the userId in both the
 * file name and the key, so each user gets a separate file. getPrivacyTime returns 0 when nothing
 * is stored.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

public class PrivacyItemUtil {

    private static final String PERFER = "privacyUtil";
    private static final String KEY = "_time";

    public static void updatePrivacyTime(Context context, String userId, long time) {
        String pfName = getPfName(userId);
        SharedPreferences sp = context.getSharedPreferences(pfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String key = getKey(userId);
        editor.putLong(key, time);
        editor.apply();
    }

    public static long getPrivacyTime(Context context, String userId) {
        String pfName = getPfName(userId);

        SharedPreferences sp = context.getSharedPreferences(pfName, Context.MODE_PRIVATE);
        String key = getKey(userId);
        return sp.getLong(key, 0);
    }

    /**
     * The file is "<md5>_privacyUtil" and the key is "<md5>_time". Null or empty ids, and ids
     * whose hashing fails, all share one file and key.
     */
    private static String getPfName(String userId) {
        return getMd5(userId) + "_" + PERFER;
    }

    private static String getKey(String userId) {
        return getMd5(userId) + KEY;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, zero-padded so that 0x0a gives "0a"
     * rather than "a"; the result has 32 characters.
     */
    private static String getMd5(String src) {
        String result = "";
        if (src == null || src.length() == 0) {
            return result;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] in = src.getBytes("UTF-8");
            byte[] out = md5.digest(in);
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < out.length; ++i) {
                int index = (out[i] & 0xff);
                if (index < 16) {
                    s.append("0");
                }
                s.append(Integer.toHexString(index));
            }
            result = s.toString();
        } catch (Exception e) {
            return result;
        }

        return result;
    }

}
