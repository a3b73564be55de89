package com.xd.sdklib.helper;

/**
 * The object a web page of the SDK reaches as "Android".
 */
public class XDWebAppInterface {
    public XDWebAppInterface(XDWebView webView) {
    }
}
