/* Plain stand-in for the QQ connect SDK's error (a sign-in service, not rebuilt here). */
package com.tencent.tauth;

public class UiError {
    public String errorDetail;

    public UiError(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
