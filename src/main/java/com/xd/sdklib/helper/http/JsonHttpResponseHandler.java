package com.xd.sdklib.helper.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hears a JSON request's outcome on the main thread, then onFinish. A 2xx JSON answer is a success; an
 * error status with a JSON body, a failure with that body; an answer that is no JSON, onFailure(status);
 * no answer at all, onFailure(Throwable).
 */
public class JsonHttpResponseHandler {
    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(JSONArray response) {
    }

    public void onSuccess(int statusCode, JSONObject response) {
        onSuccess(response);
    }

    public void onFailure(Throwable e) {
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
        onFailure(e);
    }

    public void onFailure(Throwable e, JSONArray errorResponse) {
        onFailure(e);
    }

    public void onFailure(int statusCode) {
    }

    public void onFinish() {
    }
}
