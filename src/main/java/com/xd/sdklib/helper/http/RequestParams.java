/*
 * Collects form fields and renders them as a URL-encoded request body. put stores a pair or
 * replaces its value, and toString joins the pairs in first-put order, for example "q" = "a b"
 * then "n" = "1" gives q=a+b&n=1.
 */
package com.xd.sdklib.helper.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a request, in the order they were put.
 */
public class RequestParams {
    /**
     * A LinkedHashMap keeps the position of a key's first put, so putting the same key again
     * changes its value but not its place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    /** application/x-www-form-urlencoded */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is only rethrown unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
