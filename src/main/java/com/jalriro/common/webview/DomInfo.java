package com.jalriro.common.webview;

/**
 * The element under a long press: its link, its image, and its selector path ("html>body>div...").
 */
public class DomInfo {
    public String aHref;
    public String imgSrc;
    public String selector;
}
