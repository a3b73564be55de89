/* Plain stand-in for the TapTap sign-in's manager (a sign-in service, not rebuilt here). */
package com.taptap.sdk;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }
}
