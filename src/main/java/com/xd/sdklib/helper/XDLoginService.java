/*
 * Talks to the account server for each way of signing in: username and password with an optional
 * second step, registration, web session, guest, WeChat code or refresh token, QQ and TapTap. Each
 * accepted login ends in userOf, which looks up the user for a token, closes the SDK's screens and
 * reports one result code to a listener. A username login has two phases: pendingLogin keeps the
 * account in static fields, so a later loginWithCode or loginWithCaptcha can resend it with the
 * extra value. An auto-login key and the game name are also kept in static state, for building
 * logged-in web urls.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xd.sdk.ActivityManager;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The account server's client: every way of logging in ends in an access token, which is stored and
 * then exchanged for the user (getUserByToken), who is reported to the game.
 */
public class XDLoginService {
    /**
     * Set only through pendingLogin. authorize reads it on every attempt, so the second step
     * resends the same account.
     */
    private static String pendingUsername;
    private static String pendingPassword;
    /**
     * Filled by fetchAutoLoginUrl and reset to null by logout. While it is null,
     * getAutoLoginUrlWithRedirect returns urls unchanged.
     */
    private static String autoLoginKey;
    /**
     * Empty until fetchGameName gets an answer; a name missing from that answer also leaves it
     * empty.
     */
    private static String gameName = "";

    /**
     * Each path passed here starts with a slash and is appended as is, so callers encode any query
     * values themselves.
     */
    private static String api(String path) {
        return XDCore.OAUTHHOST + path;
    }

    /** The account that waits for its second step (an SMS code or a captcha). */
    static void pendingLogin(String username, String password) {
        pendingUsername = username;
        pendingPassword = password;
    }

    public static void loginWithUsername(String username, String password) {
        // Must come first, because authorize takes the account from the static fields and not from
        // its arguments.
        pendingLogin(username, password);
        // The first attempt carries no second-step value and no caller handler.
        authorize(null, null, null);
    }

    public static void loginWithCode(String code, JsonHttpResponseHandler handler) {
        // The given handler sees every raw answer before the shared handling below runs.
        authorize("code", code, handler);
    }

    public static void loginWithCaptcha(String captcha) {
        authorize("captcha", captcha, null);
    }

    /**
     * Sends the pending account, with a second-step value when given. A guest on the bind screen
     * binds itself to that account.
     */
    private static void authorize(String key, String value, final JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        params.put("username", pendingUsername);
        params.put("password", pendingPassword);
        if (key != null) params.put(key, value);
        // Binding only happens when the bind screen is open and the current user is a guest. The
        // guest's token then goes along, and the request goes to the bind endpoint instead of
        // plain authorization.
        final boolean binding = XDView.isBinding && XDUser.hasLoggedin() && XDUser.getUser().isGuester();
        if (binding) params.put("guest_token", XDUser.getUser().getToken());
        XDHTTPService.post(api(binding ? "/user/bind" : "/authorizations"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The caller's handler runs first, on every answer, including those that carry an
                // error.
                if (handler != null) handler.onSuccess(response);
                // A successful answer can still hold an error. needTwoauth is checked before
                // needCaptcha, so when both are set, two-step auth wins.
                if (!response.has("error")) {
                    loggedIn(response, binding);
                } else if (response.optBoolean("needTwoauth")) {
                    // The two-step screen is handed the pending credentials along with the user id
                    // and phone number from the answer.
                    XDViewActivity.showTwoAuth(XDViewCore.context_, response.optString("user_id"),
                            response.optString("mobile"), pendingUsername, pendingPassword);
                } else if (response.optBoolean("needCaptcha")) {
                    XDView.showCaptcha();
                } else {
                    // Any other error shows the server's own error text.
                    XDView.alert(response.optString("error"));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (handler != null) handler.onFailure(e);
                // No usable answer: the handler hears first, then the user gets a generic network
                // alert.
                XDView.alert("网络错误，请重试");
            }

            @Override
            public void onFinish() {
                // Only forwarded; the shared handling needs no finish step.
                if (handler != null) handler.onFinish();
            }
        });
    }

    public static void register(String username, String password, String confirm) {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        params.put("username", username);
        params.put("password", password);
        params.put("confirm", confirm);
        // A registration answer is handled like a login: tokenHandler logs in with it, and
        // failures go to the platform's listener.
        XDHTTPService.post(api("/user/register"), params, tokenHandler(XDPlatform.getLis()));
    }

    /** The account of the web session (its cookies); without one, the login screen. */
    public void getUser(OnResultListener lis, String appid, String appkey) {
        getUser(lis, appid, appkey, true);
    }

    public void getUser(final OnResultListener lis, String appid, String appkey, final boolean openLogin) {
        // appid is appended to the query as is. No access token is sent with this request.
        XDHTTPService.get(api("/authorizations/cookie?client_id=" + appid), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A session answer is handled as a login answer, with no binding.
                loggedIn(response, false);
            }

            @Override
            public void onFailure(Throwable e) {
                // With openLogin false, a silent check reports failure to lis instead of showing
                // the login screen; lis is used only on that path.
                if (openLogin) {
                    XDPlatform.getInstance().openLogin();
                } else {
                    lis.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
                }
            }
        });
    }

    /**
     * The user of the stored token, or of a guest id; a token the server no longer knows is
     * forgotten and the login screen opens.
     */
    public void getUserByToken(final OnResultListener lis, final String guestId) {
        userOf(lis, guestId, false);
    }

    /**
     * The shared end of every login. binding marks a token that came back from a guest bind and
     * picks the bind result code.
     */
    private static void userOf(final OnResultListener lis, final String guestId, final boolean binding) {
        // Made up front so that both callbacks work on the same guest-id store.
        final GuestId guest = new GuestId(XDViewCore.context_, XDPlatform.getAppid());
        // An empty guestId means the stored access token is used; a non-empty one is sent as the
        // token itself.
        String token = guestId.isEmpty() ? new XDStoreToken(XDViewCore.context_).getToken() : guestId;
        XDHTTPService.get(api("/user?access_token=" + encode(token)), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                XDUser user = XDUser.setUserByToken(response);
                // setUserByToken can leave no one logged in. That case takes the failure path,
                // which forgets the stored token and opens login.
                if (!XDUser.hasLoggedin()) {
                    onFailure(new IllegalStateException("no user for this token"));
                    return;
                }
                // A guest's id is remembered for next time. After a bind that yields a non-guest
                // user, the remembered guest id is set to empty.
                if (user.isGuester() || binding) {
                    guest.setGuestId(user.isGuester() ? user.getID() : "");
                }
                // All SDK screens still open (the progress bar, start view, main dialog and view
                // activity) are closed before the game hears the result.
                XDPlatform.dismissProgressBar();
                if (XDStartView.getInstance() != null) XDStartView.getInstance().finish();
                if (XDView.getInstance() != null && XDView.getInstance().isShowing()) XDView.close();
                Activity holder = ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
                if (holder != null) holder.finish();
                // Bind mode ends once the bind succeeds, so the next authorize is a plain login.
                if (binding) XDView.isBinding = false;
                // A login that ends an account switch reports the switch, and the switch is over.
                boolean switched = !binding && XDCore.isAccountSwitch();
                if (switched) XDCore.resetAccountSwitch();
                // Bind wins over a switch: with binding true the result is guest-bind success even
                // during an account switch, and the switch flag is left as it was.
                lis.onResult(binding ? Constants.XD_ACTION_GUEST_BIND_SUCCESS : switched
                        ? Constants.XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS : Constants.XD_ACTION_RET_LOGIN_SUCCESS, "");
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.dismissProgressBar();
                // Both no answer and an error status with a JSON body land here. The stored token
                // is forgotten, a guest id given by the caller is cleared too, and the login
                // screen opens.
                new XDStoreToken(XDViewCore.context_).cleanToken();
                if (!guestId.isEmpty()) guest.setGuestId("");
                XDPlatform.getInstance().openLogin();
            }
        });
    }

    /** Stores the token of a login answer and reports its user. */
    private static void loggedIn(JSONObject response, boolean binding) {
        // Any refresh_token in a login answer is saved as the WeChat refresh token, whichever
        // login produced it.
        if (response.has("refresh_token")) {
            new XDthirdAccesstoken(XDViewCore.context_).setWXRefreshToken(response.optString("refresh_token"));
        }
        XDUser.setUser(response);
        // The empty guest id makes userOf look the user up by the token in XDStoreToken. The
        // result always goes to the platform's listener, not to any listener the caller passed.
        userOf(XDPlatform.getLis(), "", binding);
    }

    /**
     * An error answer alerts and stops. An error status alerts with the body's error text or a
     * default message. No answer reports login failure to lis with the exception's message, which
     * is "null" when it has none.
     */
    private static JsonHttpResponseHandler tokenHandler(final OnResultListener lis) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.has("error")) {
                    XDPlatform.dismissProgressBar();
                    XDView.alert(response.optString("error"));
                } else {
                    loggedIn(response, false);
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                XDPlatform.dismissProgressBar();
                XDView.alert(errorResponse.optString("error", "登录失败"));
            }

            @Override
            public void onFailure(Throwable e) {
                XDPlatform.dismissProgressBar();
                lis.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, String.valueOf(e.getMessage()));
            }
        };
    }

    /** A new guest account for this device. */
    public void getGuestUser(final OnResultListener lis, String appid) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        XDHTTPService.post(api("/authorizations/guest"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The id from the answer is used directly as the access token for the lookup, and
                // userOf then remembers the id of the guest user it finds.
                userOf(lis, response.optString("id"), false);
            }

            @Override
            public void onFailure(Throwable e) {
                // A failed guest creation is reported to the listener and opens no screen.
                lis.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "");
            }
        });
    }

    public void getWXUser(OnResultListener lis, String appid, String code) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        params.put("code", code);
        XDHTTPService.post(api("/authorizations/weixin"), params, tokenHandler(lis));
    }

    /** Logs in again with the WeChat refresh token kept from the last WeChat login. */
    public void checkWXRefreshToken(String refreshToken) {
        RequestParams params = new RequestParams();
        params.put("client_id", XDPlatform.getAppid());
        params.put("refresh_token", refreshToken);
        XDHTTPService.post(api("/authorizations/weixin"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A successful refresh is handled like any other login answer.
                loggedIn(response, false);
            }

            @Override
            public void onFailure(Throwable e) {
                // A refresh token that is rejected, or any other failure, drops the kept WeChat
                // token before checkUser runs.
                new XDthirdAccesstoken(XDViewCore.context_).cleanToken();
                XDPlatform.getInstance().checkUser();
            }
        });
    }

    public void getQQUser(OnResultListener lis, String appid, String accessToken, String openid) {
        // Without a source, an empty string is sent for it.
        getQQUser(lis, appid, accessToken, openid, "");
    }

    public void getQQUser(OnResultListener lis, String appid, String accessToken, String openid, String source) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        params.put("access_token", accessToken);
        params.put("openid", openid);
        params.put("source", source);
        XDHTTPService.post(api("/authorizations/qq"), params, tokenHandler(lis));
    }

    /** Exchanges the token of the TapTap sign-in for an account. */
    public void getTapTapUser(OnResultListener lis, String appid, String macKey, String kid, String tokenType,
            String accessToken, String macAlgorithm, String source) {
        RequestParams params = new RequestParams();
        params.put("client_id", appid);
        params.put("mac_key", macKey);
        params.put("kid", kid);
        params.put("token_type", tokenType);
        params.put("access_token", accessToken);
        params.put("mac_algorithm", macAlgorithm);
        params.put("source", source);
        XDHTTPService.post(api("/authorizations/taptap"), params, tokenHandler(lis));
    }

    /** The user is already forgotten on this device; the web pages' login goes with it. */
    public static void logout(XDNotification.Logout notice) {
        // Clearing the key makes getAutoLoginUrlWithRedirect return plain urls. notice runs at
        // once, with no server call.
        autoLoginKey = null;
        notice.done();
    }

    /** Gets the key that logs the web pages of the SDK in as this user. */
    public static void fetchAutoLoginUrl() {
        // Needs a logged-in user, since the token is read from XDUser.getUser().
        XDHTTPService.get(api("/user/auto_login_key?access_token=" + encode(XDUser.getUser().getToken())), null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // An answer without a key leaves autoLoginKey null, so urls stay plain.
                        autoLoginKey = response.optString("key", null);
                    }
                });
    }

    public static void fetchGameName() {
        XDHTTPService.get(api("/apps/info?client_id=" + encode(XDPlatform.getAppid())), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                gameName = response.optString("name");
            }
        });
    }

    public static String getGAMENAME() {
        return gameName;
    }

    /** The url behind the site's auto login, when a key for it is known; else the url itself. */
    public static String getAutoLoginUrlWithRedirect(String url) {
        // Needs both a key and a logged-in user. With key k and url u, the result is the site's
        // /oauth/auto_login?key=k&redirect=u, each value URL-encoded.
        if (autoLoginKey == null || !XDUser.hasLoggedin()) return url;
        return XDCore.getSiteURL("/oauth/auto_login?key=" + encode(autoLoginKey) + "&redirect=" + encode(url));
    }

    /** Pays an order on the web site's pay page, logged in. */
    public static void fetchAutoLoginUrlandPay(String orderId) {
        // Only hands the order to the platform's Alipay QR code flow.
        XDPlatform.getInstance().gotoAlipayQRcode(orderId);
    }

    /** Opens the web site's charge page for the game's start parameters. */
    public static void openUrlToRecharge(JSONObject startParams) {
        // app and sid are each URL-encoded, and a missing one becomes empty. The url goes through
        // auto login when it can, then opens in the app that handles ACTION_VIEW.
        String url = getAutoLoginUrlWithRedirect(XDCore.getSiteURL("/orders/charge?app=" + encode(startParams.optString("app"))
                + "&sid=" + encode(startParams.optString("sid"))));
        XDViewCore.context_.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static String encode(String s) {
        try {
            // null is encoded as an empty string. UTF-8 is always supported, so the checked
            // exception is wrapped instead of being declared.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
