/*
 * Drives Certify through its rejection paths and then a successful certification, recording each
 * callback in order as "isCertified message". host.settle() lets the asynchronous replies land, so
 * the order of the certify and settle calls fixes which index each assertion reads.
 */
package com.taptap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certify against the TapTap open API of the stand-in server, with the token the TapTap sign-in stores. */
@RunWith(RobolectricTestRunner.class)
public class CertifyTest {
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();

    private Certify.ICertifyCallback record() {
        // A null error is recorded as an empty message, so a success reads "true " with a trailing
        // space.
        return (isCertified, error) -> heard.add(isCertified + " " + (error == null ? "" : error.getMessage()));
    }

    @Test
    public void certifyNeedsATokenAndBothFieldsThenKeepsTheCertifiedProfile() throws Exception {
        AppActivity game = host.start(AppActivity.class);
        TapTapSdk.sdkInitialize(game, "game");
        AccessToken.setCurrentAccessToken(null);
        Profile.profile = null;
        // With no current token and no cached Profile, this call answers at once with the
        // login-needed error at index 0.
        Certify.certify("张三", "110101199003070011", record());
        AccessToken token = new AccessToken();
        token.kid = "tap-" + System.nanoTime();
        token.mac_key = "secret";
        AccessToken.setCurrentAccessToken(token);
        Certify.certify("", "110101199003070011", record());
        Certify.getCertified(record());
        host.settle();
        Certify.certify("张三", "12345", record());
        host.settle();
        assertEquals(Arrays.asList("false Need login first", "false 姓名或者身份证号码不能为空", "false "), heard.subList(0, 3));
        assertTrue(heard.get(3).startsWith("false "));

        Certify.certify("张三", "110101199003070011", record());
        host.settle();
        assertEquals("true ", heard.get(4));
        // After Profile.profile is cleared, getCertified still answers true without any settle,
        // once certify has succeeded.
        Profile.profile = null;
        Certify.getCertified(record());
        assertEquals("true ", heard.get(5));
    }
}
