/*
 * Drives a send-code button: a click checks the input and a retry cap, then posts a request for an
 * SMS code. The request parameters depend on the mode: login by uid, register by phone, or bind to
 * an access token. A response starts a 60-second countdown that keeps the button disabled. The
 * last send time is static, so a helper built within 60 s of an earlier send resumes the remaining
 * countdown in its constructor. setIsBindMobile and setMaxRetryCount take effect on the next
 * click, and release cancels the running countdown.
 */
package com.xd.sdk.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

public class VerificationHelper {
    public static final String TAG = VerificationHelper.class.getSimpleName();
    /**
     * Length of the cooldown after a send, and also the window in which a newly built helper
     * resumes it.
     */
    private static final long TIMER_MILLIS = 60 * 1000L;

    private TextView action;
    private TextView countryCode;
    private TextView phoneNumber;
    private String uid;

    private CountDownTimer timer;
    /**
     * Shared by every instance and zero until the first response; it uses elapsedRealtime, so
     * wall-clock changes do not shorten the cooldown.
     */
    private static long lastSentMillis;

    /**
     * A value of zero or less turns the retry prompt off; retryCount counts responses received by
     * this instance only.
     */
    private int maxRetryCount;
    private int retryCount;
    private Runnable onMaxRetry;
    private boolean isBindMobile;
    private String accessToken;

    /**
     * Login mode: with no phone field, doAction sends type login with this uid.
     */
    public VerificationHelper(TextView action, String uid) {
        this(action, null, null);
        this.uid = uid;
    }


    public VerificationHelper(TextView action, TextView countryCode, TextView phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.action = action;
        this.action.setText("发送验证码");
        this.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View action) {
                onAction();
            }
        });
        // Example: if the last send was 20 s ago, delta is 20000, so the button is blanked and
        // disabled and the countdown runs from 40000 ms.
        long delta = SystemClock.elapsedRealtime() - lastSentMillis;
        if (delta < TIMER_MILLIS) {
            this.action.setText(null);
            this.action.setEnabled(false);
            doTimer(TIMER_MILLIS - delta);
        }
    }

    /**
     * The code is asked for to bind this phone to the account of the token, not to register.
     */
    public void setIsBindMobile(boolean isBindMobile, String accessToken) {
        this.isBindMobile = isBindMobile;
        this.accessToken = accessToken;
    }

    public void setMaxRetryCount(int count, Runnable onMaxRetry) {
        maxRetryCount = count;
        this.onMaxRetry = onMaxRetry;
    }

    /**
     * Stops only the countdown; a request still pending will start a new one in its success
     * handler.
     */
    public void release() {
        if (timer != null) timer.cancel();
    }

    private void onAction() {
        // The button is disabled during a countdown or a pending request, so clicks then do
        // nothing.
        if (action.isEnabled()) {
            // The empty check applies only when a phone field was given.
            if (phoneNumber != null && TextUtils.isEmpty(phoneNumber.getText())) {
                phoneNumber.requestFocus();
                XDView.alert(action.getContext(), "请输入手机号码");
            } else if (maxRetryCount > 0 && retryCount >= maxRetryCount) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                if (onMaxRetry != null) onMaxRetry.run();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                doAction();
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(action.getContext()).setTitle("没有收到验证码？").setMessage("你可以选择重新发送验证码，或者选择跳过手机验证，但是跳过手机验证，你的账号将有巨大的被盗风险，建议你再次尝试，或者使用第三方账号登录。").setPositiveButton("继续发送", listener).setNeutralButton("跳过", listener).setNegativeButton("返回", listener).show();
            } else {
                doAction();
            }
        }
    }

    private void doTimer(long millisInFuture) {
        timer = new CountDownTimer(millisInFuture + 100/* make sure the first tick is 60s */, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds to the nearest second, so 59.6 s left shows as 60s.
                action.setText(Math.round(millisUntilFinished / 1000.f) + "s");
            }

            @Override
            public void onFinish() {
                action.setText("重新发送");
                action.setEnabled(true);
                // Cleared so that release has nothing to cancel once the countdown is over.
                timer = null;
            }
        };
        timer.start();
    }

    private void doAction() {
        action.setEnabled(false);
        action.setText("正在获取...");
        // 获取验证码时需要添加client_id
        String url = "https://api.sdk.example/v1/authorizations/get_mobile_verify_code";
        RequestParams params = new RequestParams();
        // Without a phone field the request is a login for the uid; with one it registers that
        // number, and the area code falls back to the field's hint when the field is empty.
        if (phoneNumber == null) {
            params.put("type", "login");
            params.put("user_id", uid);
        } else {
            String countryCode = this.countryCode.getText().toString();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = this.countryCode.getHint().toString();
            }
            String phoneNumber = this.phoneNumber.getText().toString();
            params.put("type", "register");
            params.put("area_code", countryCode);
            params.put("mobile", phoneNumber);
        }
        // Bind mode overrides the type set above and keeps the phone or uid parameters.
        if (isBindMobile) {
            params.put("type", "bind_mobile");
            params.put("access_token", accessToken);
        }
        params.put("client_id", XDPlatform.getAppid());
        XDHTTPService.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Counted for any response body, and the countdown starts even when status is
                // false; only the toast depends on status.
                retryCount++;
                Log.d("get_mobile_verify_code", "onResponse: " + obj);
                if (obj.optBoolean("status")) {
                    Toast.makeText(action.getContext(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                }
                lastSentMillis = SystemClock.elapsedRealtime();
                doTimer(TIMER_MILLIS);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                Log.d("get_mobile_verify_code", "onError: " + errorResponse);
                // On failure the button is enabled again at once, with no cooldown, and
                // lastSentMillis stays unchanged.
                action.setText("重新发送");
                action.setEnabled(true);
                if (errorResponse != null && errorResponse.has("error_description")) {
                    XDView.alert(action.getContext(), errorResponse.optString("error_description"));
                }
            }
        });
    }
}
