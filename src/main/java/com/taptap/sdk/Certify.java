/*
 * Reports and submits a user's real-name identity check through callbacks. getCertified answers
 * from the cached Profile when its isCertified value is known, and otherwise fetches the profile
 * for the current access token. certify posts a name and ID number, stores the returned profile in
 * memory and through Profile.save, and reports the result. Both methods count a positive
 * isCertified as certified, and certify needs a current AccessToken, so a login must come first.
 */
package com.taptap.sdk;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.taptap.sdk.http.HttpClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 实名认证相关
 */
@Keep
public class Certify {

    @Keep public interface ICertifyCallback {
        void certifyInfo(boolean isCertified, Throwable error);
    }

    /**
     * 获取实名认证信息
     *
     * @param callback 结果回调
     */
    public static void getCertified(final ICertifyCallback callback) {
        // A missing profile or an isCertified of -1 leads to a fetch; with a null callback nothing
        // is fetched, since no one would get the answer.
        if (Profile.getCurrentProfile() == null || Profile.getCurrentProfile().isCertified == -1) {
            if (callback != null) {
                Profile.fetchProfileForCurrentAccessToken(new HttpClient.ResultCallback<Profile>() {
                    @Override
                    public void onSuccess(Profile result) {
                        // Reads the flag from Profile.getCurrentProfile(), not from result, so it
                        // uses whatever profile is current once the fetch succeeds.
                        callback.certifyInfo(Profile.getCurrentProfile().isCertified > 0, null);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        callback.certifyInfo(false, ex);
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.certifyInfo(Profile.getCurrentProfile().isCertified > 0, null);
            }
        }
    }

    /**
     * 实名认证
     *
     * @param realName 姓名
     * @param idCard   身份证号码
     * @param callback 结果回调
     */
    public static void certify(String realName, String idCard, final ICertifyCallback callback) {
        // These early checks call the callback without a null check, so callers pass a non-null
        // one here.
        if (AccessToken.getCurrentAccessToken() == null) {
            Logger.log("Login first");
            callback.certifyInfo(false, new RuntimeException("Need login first"));
            return;
        }

        if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(idCard)) {
            callback.certifyInfo(false, new RuntimeException("姓名或者身份证号码不能为空"));
            return;
        }

        // Reports true together with an exception carrying a message, so callers must read the
        // flag, not only the error, to tell this case apart.
        if (Profile.getCurrentProfile() != null && Profile.getCurrentProfile().isCertified > 0) {
            callback.certifyInfo(true, new RuntimeException("Already certified"));
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("real_name", realName);
        params.put("idcard", idCard);

        HttpClient.post("https://openapi.service.example/account/certify-idcard/v1?client_id=" + TapTapSdk.getClientId(), params, new HttpClient.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.log(result.toString());

                // Only a response whose success is true updates the profile; otherwise the whole
                // response text becomes the exception message.
                if (result != null && result.optBoolean("success")) {
                    JSONObject jsonObject = result.optJSONObject("data");
                    // The profile is kept in memory and persisted, so getCertified can answer from
                    // it later.
                    Profile.profile = Profile.fromJson(jsonObject);
                    Profile.save(jsonObject);

                    if (callback != null) {
                        callback.certifyInfo(Profile.profile.isCertified > 0, null);
                    }
                } else {
                    if (callback != null) {
                        callback.certifyInfo(false, new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                if (callback != null) {
                    callback.certifyInfo(false, ex);
                }
            }
        });
    }
}
