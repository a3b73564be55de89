package com.xd.sdklib.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Alipay result string, "resultStatus={9000};memo={...};result={...}".
 */
public class Result {
    /** Set when the server confirmed the signature of the last Alipay result. */
    public static boolean isSignOk = false;
    private final String resultStatus;

    public Result(String raw) {
        Matcher m = Pattern.compile("resultStatus=\\{([^}]*)\\}").matcher(raw == null ? "" : raw);
        resultStatus = m.find() ? m.group(1) : "";
    }

    public String getResult() {
        return resultStatus;
    }
}
