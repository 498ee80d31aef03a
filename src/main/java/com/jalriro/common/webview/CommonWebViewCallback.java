package com.jalriro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base for page callbacks under the names mini apps use; default hooks allow every URL, intercept
 * nothing and pass values through unchanged, so subclasses only override what they need. Each
 * WebViewCallback hook hands on to its name here.
 */
public abstract class CommonWebViewCallback extends WebViewCallback {

    private CommonWebView commonWebView;

    public CommonWebViewCallback(CommonWebView commonWebView) {
        super(commonWebView);
        this.commonWebView = commonWebView;
    }

    @Override
    public boolean shouldBlockUrl(String url) {
        return shouldBlockRequest(url);
    }

    public boolean shouldBlockRequest(String url) {
        return shouldInterceptUrl(url);
    }

    @Override
    public boolean canOpenTab(String url) {
        return canOpenWindow(url);
    }

    public boolean canOpenWindow(String url) {
        return isUrlAllowed(url);
    }

    @Override
    public boolean interceptRequest(WebResourceRequest request) {
        return onOpenUrl(request);
    }

    public boolean onOpenUrl(WebResourceRequest request) {
        return shouldOverrideRequest(request);
    }

    @Override
    public WebView onCreateWindow() {
        return createWebView();
    }

    @Override
    public void onOpenExternalUrl(WebResourceRequest request) {
        onOpenExternalApp(request);
    }

    public void onOpenExternalApp(WebResourceRequest request) {
    }

    public void onDownload(String url, String contentDisposition, String mimetype, long contentLength) {
    }

    @Override
    public void onLongPress(DomInfo domInfo) {
        onDomParsed(domInfo);
    }

    @Override
    public void onPageFinished(String url) {
        onUrlChanged(url);
        onPageFinished();
    }

    @Override
    public void onReceivedTitle(String title) {
        onTitleReceived(title);
    }

    @Override
    public void onLoadFailed() {
        onLoadError();
    }

    /**
     * The page asked to go back; nothing in the web view asks yet.
     */
    public void onBack() {
    }

    /**
     * Lets the owner change a value the web view reports; nothing in the web view asks yet.
     */
    public int adjustValue(int value) {
        return value;
    }

    /**
     * 拦截指定 URL
     */
    public boolean shouldInterceptUrl(String url) {
        return false;
    }

    /**
     * 请求过滤器
     * 过滤掉不需要的资源请求
     */
    public boolean isUrlAllowed(String url) {
        return true;
    }

    /**
     * 文件下载回调
     */
    public void onDownloadStart(String url, String contentDisposition, String mimetype, long contentLength) {
        onDownload(url, contentDisposition, mimetype, contentLength);
    }

    /**
     * 网页加载完成回调
     */
    public void onPageFinished() {
    }

    /**
     * 网页Dom解析完成
     */
    public void onDomParsed(DomInfo domInfo) {
    }

    /**
     * 重定向回调
     */
    public boolean shouldOverrideRequest(WebResourceRequest request) {
        return false;
    }

    /**
     * 重定向新建页面回调
     */
    public WebView createWebView() {
        // Returns a throwaway WebView whose first navigation is handed to shouldOverrideRequest
        // instead of being loaded there.
        WebView windowWebView = new WebView(commonWebView.getContext());
        windowWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The view is destroyed before the request is passed on, and returning true stops
                // it from loading anything.
                windowWebView.destroy();
                // The boolean result is ignored here; the request has already been diverted either
                // way.
                shouldOverrideRequest(request);
                return true;
            }
        });
        return windowWebView;
    }

    /**
     * 网页资源请求回调
     */
    public void onResourceRequest(WebResourceRequest request) {

    }

    /**
     * 网页开始加载
     */
    public void onPageStarted(String url) {

    }

    /**
     * 网页加载URL变化回调
     */
    public void onUrlChanged(String url) {
    }

    /**
     * 网页加载进度回调
     */
    public void onProgressChanged(int progress) {
    }

    /**
     * 网页Favicon接收回调
     */
    public void onFaviconReceived(Bitmap icon) {

    }

    /**
     * 网页标题接收回调
     */
    public void onTitleReceived(String title) {

    }

    /**
     * 网页加载错误回调
     */
    public void onLoadError() {
    }

    /**
     * 过滤进度回调
     */
    public int filterProgress(int progress) {
        return progress;
    }

    /**
     * 拦截URL请求，返回自定义响应
     */
    public WebResourceResponse interceptResponse(WebResourceRequest request) {
        // Returning null supplies no custom response.
        return null;
    }

}
