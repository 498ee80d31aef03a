package com.jalriro.common.webview;

/**
 * Kinds of request that RequestMonitor files requests under; the name is the key of its list.
 */
public enum MatcherType {
    XHR, Doc, JS, CSS, Image, Video, Audio, Font, Block
}
