/*
 * Shows a phone-verification dialog inside the XDDialog frame. The phone number is displayed, a
 * VerificationHelper drives the send-code button and its cooldown, and the typed code goes to
 * XDLoginService.loginWithCode. The helper's countdown is cancelled in onStop. After a login
 * response, the dialog stays open only when the server error text names the code, and then the
 * field is cleared for another try; every other outcome dismisses the dialog.
 */
package com.xd.sdk.security;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class VerificationDialog extends XDDialog {
    private String uid;
    private String phoneNumber;
    private VerificationHelper helper;

    public VerificationDialog(Context context, String uid, String phoneNumber) {
        super(context);
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_verification_content"));
        // With back hidden, the frame's close button is the way to leave without submitting.
        findViewById("back").setVisibility(View.INVISIBLE);
        TextView phone = (TextView) findViewById("phone_number");
        TextView code = (TextView) findViewById("code");
        Button action = (Button) findViewById("action");
        Button submit = (Button) findViewById("submit");
        phone.setText(phoneNumber);
        // The helper attaches itself to the action button through its click listener; it is kept
        // so that its countdown ends with the dialog.
        helper = new VerificationHelper(action, uid);
        // Any editor action submits, not one particular IME action; returning true consumes the
        // event.
        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit();
                return true;
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        helper.release();
    }

    private void onSubmit() {
        EditText code = (EditText) findViewById("code");
        CharSequence text = code.getText();
        if (TextUtils.isEmpty(text)) {
            XDView.alert(getContext(), "请输入短信验证码");
        } else {
            XDLoginService.loginWithCode(text.toString(), new JsonHttpResponseHandler() {
                // Written in onSuccess and read in onFinish; if onSuccess never runs, for example
                // on a failed request, it stays false and onFinish dismisses the dialog.
                private boolean keep;
                @Override
                public void onSuccess(JSONObject response) {
                    // An error that comes with a two-factor or captcha request is not treated as a
                    // wrong code. Example: {"error":"…验证码…"} with neither flag sets keep to true;
                    // the same error with needCaptcha true leaves keep false and the dialog
                    // closes.
                    if (response.has("error") && !response.optBoolean("needTwoauth") && !response.optBoolean("needCaptcha")) {
                        String error = response.optString("error");
                        keep = error != null && error.contains("验证码");
                    }
                }

                @Override
                public void onFinish() {
                    if(keep) {
                        TextView code = (TextView) findViewById("code");
                        // Clears the typed code so the user can enter a new one while the dialog
                        // stays open.
                        if (code != null) code.setText(null);
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }
}
