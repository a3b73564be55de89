/*
 * Posts a real-name verification to the server and turns the answer into the SDK's Callback. The
 * access token, an is_tmp flag of "1" or "0", the name and the id number go as form parameters
 * through XDHTTPService.post. A JSON success passes the response object to onSuccess. A failure
 * without a body passes a fixed network-error message, and a failure with a JSON body passes its
 * error_description. A null callback means results are only logged.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

class RealNameHelper {

    public static final String TAG = RealNameHelper.class.getSimpleName();
    private static final String API_REAL_NAME = "https://api.vendor.example/v1/user/user_fcm_set";

    static void fetch(String name, String id, String accessToken, boolean isTmp, final com.xd.sdk.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);
        params.put("is_tmp", isTmp ? "1" : "0");
        params.put("realname", name);
        params.put("realid", id);

        XDHTTPService.post(
                API_REAL_NAME,
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.i(TAG, XDPlatform.buildMessage(""));
                        if (callback != null) {
                            // The whole response object is the single argument; RealNameDialog's
                            // success path ignores it.
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(Throwable tr) {
                        Log.e(TAG, XDPlatform.buildMessage(""));
                        if (callback != null) {
                            // This overload has no JSON body to read, so the fixed message stands
                            // in for any server text.
                            callback.onFailure("网络连接失败，请稍后再试！");
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        Log.e(TAG, XDPlatform.buildMessage(""));
                        // Without an error_description the generic failure text is shown.
                        String errorMessage = errorResponse.optString("error_description", "网络连接失败，请稍后再试！");
                        if (callback != null) {
                            // The message is always a String, which is the only kind
                            // RealNameDialog shows in place of its generic text.
                            callback.onFailure(errorMessage);
                        }
                    }
                }
        );
    }
}
