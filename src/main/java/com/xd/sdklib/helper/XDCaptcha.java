/*
 * Builds a dialog in code with an image view and a text field, starts loading the captcha picture
 * in the background, and shows the dialog at once. The picture fills the image view when it
 * arrives; if loading fails, the image stays empty. Confirming passes the typed text to the
 * captcha login, and cancelling just closes the dialog.
 */
package com.xd.sdklib.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xd.xdsdk.XDCore;

/**
 * The captcha the account server asks for at login: its picture and a field; the answer retries the
 * pending login with it.
 */
public class XDCaptcha {
    private final Context context;

    private XDCaptcha(Context context) {
        this.context = context;
    }

    public static XDCaptcha getInstance(Context context) {
        // Each call creates a new instance, so no state is shared between dialogs.
        return new XDCaptcha(context);
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final ImageView image = new ImageView(context);
        image.setId(com.xd.sdklib.R.id.captcha_image);
        final EditText answer = new EditText(context);
        answer.setId(com.xd.sdklib.R.id.captcha);
        layout.addView(image);
        layout.addView(answer);
        // The picture comes from the captcha path of the OAuth host, which the xd.api.host
        // property can redirect.
        XDHTTPService.getImage(XDCore.OAUTHHOST + "/captcha", new XDHTTPService.bitmapHandler() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                image.setImageBitmap(bitmap);
            }
        });
        new AlertDialog.Builder(context).setTitle("请输入验证码").setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XDLoginService.loginWithCaptcha(answer.getText().toString());
                    }
                }).setNegativeButton("取消", null).show();
    }
}
