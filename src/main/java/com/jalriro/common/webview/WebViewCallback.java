package com.jalriro.common.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.base.BaseActivity;

/**
 * What a CommonWebView tells its owner. Every hook has a default, so an owner overrides only what it
 * needs.
 */
public abstract class WebViewCallback {

    // the screen the web view shows in
    protected final BaseActivity context;

    public WebViewCallback(CommonWebView webView) {
        this.context = (BaseActivity) webView.getContext();
    }

    /**
     * True blocks the request: the page gets an empty answer.
     */
    public boolean shouldBlockUrl(String url) {
        return false;
    }

    /**
     * False refuses a new window (a popup or target=_blank) for the URL.
     */
    public boolean canOpenTab(String url) {
        return true;
    }

    /**
     * The web view for a new window the page opens, or null to open none.
     */
    public WebView onCreateWindow() {
        return null;
    }

    /**
     * A navigation of the page itself that the user started; true when the owner handled it and
     * the web view should not load it.
     */
    public boolean interceptRequest(WebResourceRequest request) {
        return false;
    }

    /**
     * A link to another app (a scheme other than http and https).
     */
    public void onOpenExternalUrl(WebResourceRequest request) {
    }

    public void onDownloadStart(String url, String contentDisposition, String mimetype, long contentLength) {
    }

    public void onLongPress(DomInfo info) {
    }

    public void onCloseWindow() {
    }

    public void onRequestFocus() {
    }

    public void onLoadStarted() {
    }

    public void onPageStarted(String url) {
    }

    public void onPageFinished(String url) {
    }

    public void onProgressChanged(int progress) {
    }

    public void onReceivedTitle(String title) {
    }

    /**
     * The page itself could not be loaded.
     */
    public void onLoadFailed() {
    }
}
