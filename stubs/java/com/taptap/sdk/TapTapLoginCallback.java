/* Plain stand-in for the TapTap sign-in's callback (a sign-in service, not rebuilt here). */
package com.taptap.sdk;

public interface TapTapLoginCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(Throwable error);
}
