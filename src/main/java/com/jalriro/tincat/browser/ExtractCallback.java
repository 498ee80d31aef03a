/*
 * Handles a successful server reply for media extraction on one page. The returned script runs in
 * that page's web view, and the script's result goes to AppHelper.extractVideos. Whatever that
 * produces opens MediaListActivity. Each step runs as a callback of the one before, so nothing
 * happens if the page has no web view when the reply arrives.
 */
package com.jalriro.tincat.browser;

import app.core.AppHelper;
import app.list.MediaListActivity;

import android.app.Activity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.webview.CommonWebView;

import http.JsonCallback;

class ExtractCallback extends JsonCallback {
    final BrowserTab baseTab;
    final BrowserPage page;
    final String url;

    ExtractCallback(BrowserTab baseTab, BrowserPage page, String url) {
        this.baseTab = baseTab;
        this.page = page;
        this.url = url;
    }

    @Override
    public void onSuccess(JSONObject data, int code) {
        CommonWebView webView = this.page.getWebView();
        // The page may have no web view by the time the reply arrives, and then the reply is
        // dropped.
        if (webView != null) {
            // run the script sent by the server in the page and pass its result on
            webView.evaluateScript(data.getString("script"), medias -> extractVideos(url, page, webView, medias));
        }
    }

    private void extractVideos(String url, BrowserPage page, CommonWebView webView, JSONObject medias) {
        // The tab's context must be an Activity for this cast.
        AppHelper.extractVideos((Activity) baseTab.getContext(), url, medias, result -> showMediaList(page, webView, result));
    }

    private void showMediaList(BrowserPage page, CommonWebView webView, JSONObject medias) {
        MediaListActivity.start(baseTab.getContext(), page.getTitle(), page.getUrl(), medias, webView);
    }
}
