package com.xd.xdsdk;

/**
 * An SDK result, heard either as a {@link Constants} or as its int code; each form hands on to the
 * other, so an implementation overrides the one it wants.
 */
public interface OnResultListener {
    default void onResult(Constants result, String msg) {
        onResult(result.code, msg);
    }

    default void onResult(int code, String msg) {
        onResult(Constants.of(code), msg);
    }
}
