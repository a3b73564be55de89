/*
 * Success and failure callbacks taking any number of untyped results.
 */
package com.xd.sdk;

public interface Callback {
    void onSuccess(Object... args);

    void onFailure(Object... args);
}
