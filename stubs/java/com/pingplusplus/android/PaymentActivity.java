/*
 * Plain stand-in for Ping++'s payment screen (a billing service, not rebuilt here): it answers the
 * charge at once with pay_result "cancel", unpaid. No code of the program can set it paid; only a
 * test may, through reflection on "paid", to make it answer "success".
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";
    private static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("pay_result", paid && getIntent().getStringExtra(EXTRA_CHARGE) != null ? "success" : "cancel");
        result.putExtra("error_msg", "");
        result.putExtra("extra_msg", "");
        setResult(RESULT_OK, result);
        finish();
    }
}
