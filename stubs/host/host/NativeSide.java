/*
 * Stand-in for the game engine's native side (the engine is not rebuilt here): a Robolectric shadow
 * that takes XdSdk.nativeActionCallback, prints "native <- code N param P" and keeps each call in CALLS.
 * robolectric.properties registers it for every run.
 */
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garrerex.YGFamily.sdk.XdSdk", isInAndroidSdk = false)
public class NativeSide {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected static void nativeActionCallback(int code, String param) {
        String call = "code " + code + " param " + param;
        CALLS.add(call);
        System.out.println("native <- " + call);
    }
}
