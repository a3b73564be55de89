/*
 * Plain stand-in for Alipay's PayTask (a billing service, not rebuilt here): every payment answers
 * unpaid, as when the user cancels (resultStatus 6001). No code of the program can set it paid;
 * only a test may, through reflection on "paid", to make it answer paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static boolean paid;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        String status = paid ? "9000" : "6001";
        return "resultStatus={" + status + "};memo={};result={" + (paid ? orderInfo + "&success=\"true\"" : "") + "}";
    }
}
