/* Plain stand-in for the TapTap sign-in's callback manager (a sign-in service, not rebuilt here). */
package com.taptap.sdk;

public class CallBackManager {
    public static class Factory {
        public static CallBackManager create() {
            return new CallBackManager();
        }
    }
}
