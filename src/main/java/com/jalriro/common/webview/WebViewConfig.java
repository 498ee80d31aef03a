package com.jalriro.common.webview;

import android.view.ViewGroup;

/**
 * What a CommonWebView is set up with; each default is the plain web view's behaviour.
 */
public class WebViewConfig {

    /**
     * Pages ask for their desktop layout, with a desktop user agent.
     */
    public boolean isRunInDesktop() {
        return false;
    }

    /**
     * Where a page's full-screen view (an HTML5 video) is shown; null allows none.
     */
    public ViewGroup getContainer() {
        return null;
    }

    /**
     * A full-screen view also hides the system bars.
     */
    public boolean isFullScreen() {
        return false;
    }

    public boolean enableJavaScript() {
        return true;
    }

    public boolean enableDomStorage() {
        return true;
    }

    /**
     * The user agent, or null for the web view's own.
     */
    public String getUserAgent() {
        return null;
    }

    /**
     * Text size in percent.
     */
    public int getTextZoom() {
        return 100;
    }

    public boolean isBlockImages() {
        return false;
    }

    public boolean isAcceptThirdPartyCookies() {
        return true;
    }

    public boolean isSafeBrowsingEnabled() {
        return true;
    }

    /**
     * Pages load despite certificate errors.
     */
    public boolean isIgnoreSslError() {
        return false;
    }

    /**
     * Nothing is cached or kept: no cache, no form data, no cookies.
     */
    public boolean isIncognito() {
        return false;
    }
}
