package com.jalriro.common.webview;

import java.util.Map;

/**
 * One request a page made.
 */
public class RequestInfo {
    public String url;
    public String method;
    public Map<String, String> headers;
    public long time;
}
