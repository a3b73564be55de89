package com.xd.sdklib.helper;

/**
 * The object a web page of the SDK reaches as "Android".
 */
public class XDWebAppInterface {
    private final XDWebView webView;

    public XDWebAppInterface(XDWebView webView) {
        this.webView = webView;
    }
}
