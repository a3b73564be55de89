/*
 * Callback interface with separate hooks for the init, login, logout, payment and guest-bind
 * outcomes; the failure hooks carry a message string.
 */
package com.xd.xdsdk;

public interface XDCallback {
    void onInitSucceed();
    void onInitFailed(String msg);
    void onLoginSucceed(String data);
    void onLoginFailed(String msg);
    void onLoginCanceled();
    void onLogoutSucceed();
    void onPayFailed(String msg);
    void onPayCompleted();
    void onPayCanceled();
    void onGuestBindSucceed(String bind);
}
