/*
 * Shows a real-name verification form and reports through an OnResultListener with integer codes.
 * Code 2 means already verified or verified now, 5 means the user confirmed leaving, and 6 means
 * the user JSON could not be read. The static checkRealName entry points open the dialog only when
 * the user's authoriz_state is "0". Submitting checks both fields for emptiness, then sends them
 * through RealNameHelper.fetch with a progress bar until the request answers. The isTmp and
 * isRegistering flags decide the title text and whether closing needs confirmation.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.DensityUtil;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameDialog extends XDDialog {

    private static final String TAG = RealNameDialog.class.getSimpleName();
    private String accessToken = "";
    private OnResultListener onResultListener;
    /**
     * Sent to the server as is_tmp. When set outside registration, it also lets the close button
     * dismiss without asking.
     */
    private boolean isTmp = false;
    private boolean isRegistering = false;

    public RealNameDialog(Context context, String accessToken, boolean isTmp, boolean isRegistering, OnResultListener onResultListener) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.isTmp = isTmp;
        this.isRegistering = isRegistering;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));

        // INVISIBLE hides the back control but keeps its space in the layout.
        findViewById("back").setVisibility(View.INVISIBLE);

        final TextView nameTv = (TextView) findViewById("name");
        final TextView idTv = (TextView) findViewById("id_number");
        final Button submit = (Button) findViewById("submit");

        // Any editor action on the id field, such as the keyboard done key, submits the same way
        // as the button; a hardware key submits once, on its press.
        idTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) onSubmit(accessToken, isTmp);
                return true;
            }
        });

        // Registering changes only the title and notice. Otherwise a longer notice is shown at
        // 16sp and the form is shifted up.
        if (isRegistering) {
            ((TextView) findViewById("title")).setText("注册成功");
            ((TextView) findViewById("content")).setText("根据《网络游戏管理暂行办法》，游戏用户需要使用有效身份证件进行实名认证。");

        } else {
            ((TextView) findViewById("title")).setText("安全实名认证");
            ((TextView) findViewById("content")).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            ((TextView) findViewById("content")).setText("你的账号尚未通过实名认证。\n" + "根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【游戏客服】进行人工认证。");

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById("form_content").getLayoutParams();
            // A negative margin moves the form 10dp upward. The cast above assumes form_content
            // sits in a FrameLayout, or a ClassCastException is thrown.
            params.topMargin = DensityUtil.dp2px(getContext(), -10f);
            findViewById("form_content").setLayoutParams(params);
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(accessToken, isTmp);
            }
        });

        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, isTmp true with isRegistering false dismisses at once and sends the
                // listener no result. isTmp true with isRegistering true still asks for
                // confirmation.
                if (isTmp && !isRegistering) {
                    RealNameDialog.this.dismiss();
                } else {
                    // The empty listener leaves the form open; the other reports code 5 and closes
                    // the dialog.
                    XDView.alert(
                            "未进行实名认证的游戏用户将无法正常游戏，是否确认退出？",
                            "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onResultListener != null) {
                                        onResultListener.onResult(5, "Real name verify cancel.");
                                    }
                                    RealNameDialog.this.dismiss();
                                }
                            },
                            "继续认证",
                            "离开");
                }
            }
        });
    }

    private void onSubmit(String accessToken, boolean isTmp) {
        // Fields are read again at submit time, so the button and keyboard paths send the same
        // text.
        final TextView nameTv = (TextView) findViewById("name");
        final TextView idTv = (TextView) findViewById("id_number");
        String name = nameTv.getText().toString();
        String id = idTv.getText().toString();

        // Only emptiness is checked; a malformed id goes to the server, and its rejection returns
        // through onFailure.
        if (TextUtils.isEmpty(name)) {
            XDView.alert(getContext(), "请填写真实姓名");
        } else if (TextUtils.isEmpty(id)) {
            XDView.alert(getContext(), "请填写真实有效证件信息");
        } else {
            XDPlatform.showProgressBar(getContext());
            RealNameHelper.fetch(name, id, accessToken, isTmp, new Callback() {
                @Override
                public void onSuccess(Object... args) {
                    Log.i(TAG, XDPlatform.buildMessage(""));
                    // Code 2 is reported before the progress bar and dialog close; the response
                    // arguments are not used.
                    onResultListener.onResult(2, "");
                    XDPlatform.dismissProgressBar();
                    RealNameDialog.this.dismiss();
                }

                @Override
                public void onFailure(Object... args) {
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    String message = "认证失败";
                    // A string first argument, such as the server's error_description from
                    // RealNameHelper, replaces the generic text. The dialog stays open so the user
                    // can correct the input.
                    if (args != null
                            && args.length > 0
                            && args[0] instanceof String) {
                        message = (String) args[0];
                    }
                    XDView.alert(getContext(), message);
                }
            });
        }
    }

    public static void checkRealName(Context context, JSONObject user, OnResultListener onResultListener) {
        // Defaults to a non-temporary user outside registration.
        checkRealName(context, user, false, false, onResultListener);
    }

    public static void checkRealName(Context context, JSONObject user, boolean isRegistering, OnResultListener onResultListener) {
        checkRealName(context, user, false, isRegistering, onResultListener);
    }

    public static void checkRealName(Context context, JSONObject user, boolean isTmp, boolean isRegistering, OnResultListener onResultListener) {
        try {
            // An authoriz_state other than "0", or none at all, counts as verified and reports
            // code 2 without showing the dialog.
            if (user.has("authoriz_state") && user.getString("authoriz_state").equals("0")) {
                String accessToken = "";
                if (user.has("access_token")) {
                    accessToken = user.getString("access_token");
                }  else {
                    // Without a token in the JSON, the current XDUser's token is used.
                    accessToken = XDUser.getUser().getToken();
                }

                RealNameDialog dialog = new RealNameDialog(context, accessToken, isTmp, isRegistering, onResultListener);
                dialog.show();
            } else {
                onResultListener.onResult(2, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException while reading the user object reports code 6 instead of opening the
            // dialog.
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }
}
