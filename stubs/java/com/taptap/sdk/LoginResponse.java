/* Plain stand-in for the TapTap sign-in's answer (a sign-in service, not rebuilt here): the token it issued. */
package com.taptap.sdk;

public class LoginResponse {
    public final AccessToken token;

    public LoginResponse(AccessToken token) {
        this.token = token;
    }
}
