/*
 * Collects device identifiers and the OS version for a context into one JSONObject with keys IMEI,
 * ANID, build_serial, os_version and app_package. Returns null when the context is null. Each
 * reflective lookup is wrapped on its own, so one failure leaves that value empty while the rest
 * are still filled.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 *
 */
public class AndNativeInfo {

    public static JSONObject getAndNativeInfo(Context cxt) {
        JSONObject jsonObject = null;
        if (cxt != null) {
            String imei = "";
            String buildSerial = "";
            try {
                // Above API 24 the serial comes from Build.SERIAL; at 24 and below it is read
                // reflectively from the system property "ro.serialno".
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    buildSerial = Build.SERIAL;
                } else {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    buildSerial = (String) get.invoke(c, "ro.serialno");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String os = Build.VERSION.RELEASE;
            // A release such as "11" becomes "Android 11"; a missing, empty or over-256-character
            // release becomes "unknown".
            if (os == null || os.length() == 0 || os.length() > 256) {
                os = "unknown";
            } else {
                os = "Android " + os;
            }
            String anid = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Empty or over-64-character values are set to null, which is written below as an
            // empty string.
            if (anid != null && (anid.length() == 0 || anid.length() > 64)) {
                anid = null;
            }
            try {
                // Loaded by reflection, so this class is optional; on any failure imei keeps its
                // empty default.
                Class<?> cls = Class.forName("com.tapdb.util.deprecated.IMEI");
                Method method = cls.getMethod("getIMEI", Context.class);
                imei = (String) method.invoke(null, cxt);
            } catch (Exception e) {
                Log.e("TapDB", " getIMEI error = " + e);
                e.printStackTrace();
            }

            String app_package = cxt.getPackageName();
            jsonObject = new JSONObject();
            try {
                jsonObject.put("IMEI", imei != null ? imei : "");
                jsonObject.put("ANID", anid != null ? anid : "");
                jsonObject.put("build_serial", buildSerial);
                jsonObject.put("os_version", os);
                jsonObject.put("app_package", app_package);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

}
