/*
 * Sends the logged-in user's requests about orders, vouchers and played servers to the account
 * host. Each request carries the access token that withToken adds. Most calls hand the server's
 * JSON answer straight to an XDNotification callback and do nothing on failure; liquanPay also
 * reports failures, as null. getPingxxCharge differs: it posts raw JSON to a url the caller gives,
 * with the caller's handler.
 */
package com.xd.sdklib.helper;

import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDCore;

import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game server's client for the logged-in user: orders, their signing and charges, and the
 * servers played.
 */
public class XDServerService {
    private static String api(String path) {
        return XDCore.OAUTHHOST + path;
    }

    /**
     * Builds fresh params for each call, starting with the current user's token, so a user must be
     * logged in.
     */
    private static RequestParams withToken() {
        RequestParams params = new RequestParams();
        params.put("access_token", XDUser.getUser().getToken());
        return params;
    }

    /**
     * Shared by both forms of createNewOrder; only successes reach notice.
     */
    private static JsonHttpResponseHandler loaded(final XDNotification.CreateOrder notice) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }
        };
    }

    public static void createNewOrder(XDNotification.CreateOrder notice, String fee, String sid) {
        RequestParams params = withToken();
        params.put("amount", fee);
        params.put("sid", sid);
        XDHTTPService.post(api("/orders"), params, loaded(notice));
    }

    /**
     * amount is sent as decimal text, and every entry of info becomes a request param next to it
     * and the token.
     */
    public static void createNewOrder(XDNotification.CreateOrder notice, int fee, Map<String, String> info) {
        RequestParams params = withToken();
        params.put("amount", String.valueOf(fee));
        for (Map.Entry<String, String> e : info.entrySet()) params.put(e.getKey(), e.getValue());
        XDHTTPService.post(api("/orders"), params, loaded(notice));
    }

    public static void signOrderInfo(final XDNotification.SignOrder notice, JSONObject orderInfo) {
        RequestParams params = withToken();
        // Only the order's id is sent; an order without an id sends an empty string.
        params.put("order_id", orderInfo.optString("id"));
        XDHTTPService.post(api("/orders/sign"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }
        });
    }

    public static void checkSign(final XDNotification.CheckSign notice, String sign) {
        RequestParams params = withToken();
        params.put("sign", sign);
        XDHTTPService.post(api("/orders/check_sign"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }
        });
    }

    public static void getPingxxCharge(String url, JSONObject params, JsonHttpResponseHandler handler) {
        // The body is params serialised as UTF-8 JSON, and no access token is added.
        XDHTTPService.post(url, new StringEntity(params.toString(), "UTF-8"), "application/json;charset=utf-8", handler);
    }

    public static void getOrdersHistory(final XDNotification.OrderHistory notice) {
        // On this GET the token travels in the query. Only a JSON array answer reaches notice; an
        // object answer is ignored.
        XDHTTPService.get(api("/orders"), withToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray response) {
                notice.loaded(response);
            }
        });
    }

    public static void liquanPay(final XDNotification.LiquanPay notice, JSONObject liquan, String sid) {
        RequestParams params = withToken();
        params.put("liquan_id", liquan.optString("id"));
        params.put("sid", sid);
        XDHTTPService.post(api("/orders/liquan"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                notice.loaded(response);
            }

            @Override
            public void onFailure(Throwable e) {
                // Both no answer and an error status with a JSON body arrive here and give notice
                // a null.
                notice.loaded(null);
            }

            @Override
            public void onFailure(int statusCode) {
                // A non-JSON answer also gives null, so notice hears about every failure.
                notice.loaded(null);
            }
        });
    }

    /**
     * sid and app name the server being asked about.
     */
    public static void checkUserPlayed(final XDNotification.CheckUserPlayed notice, String sid, Object unused, String app) {
        RequestParams params = withToken();
        params.put("sid", sid);
        params.put("app", app);
        XDHTTPService.get(api("/user/played"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Either part is null when the answer lacks that object.
                notice.loaded(response.optJSONObject("played"), response.optJSONObject("liquan"));
            }
        });
    }

    /** Records the server the user last played on. */
    public static void updateHistory(String app, String sid) {
        RequestParams params = withToken();
        params.put("app", app);
        params.put("sid", sid);
        // A bare handler is passed, so the answer is ignored.
        XDHTTPService.post(api("/user/server_history"), params, new JsonHttpResponseHandler());
    }
}
