/*
 * Hosts one web page of a browser tab in a CommonWebView and turns the view's events into tab,
 * download, dialog and history actions. The constructor inflates the layout, finds the progress
 * bar and web view, then wires a callback that blocks ad URLs, sends popups to new tabs, offers a
 * long-press menu, handles external and magnet links, and injects scripts as pages load. The page
 * methods guard against a null webView, because release() destroys and clears it. The selector
 * panel and find bar are created lazily and added to the web view's RelativeLayout parent.
 */
package com.jalriro.tincat.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DisplayUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.UriHelper;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.DomInfo;
import com.jalriro.common.webview.MatcherType;
import com.jalriro.common.webview.RequestMonitor;
import com.jalriro.common.webview.WebViewCallback;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.tincat.entity.AdblockRule;
import com.jalriro.tincat.entity.History;
import com.jalriro.tincat.entity.Script;
import com.jalriro.tincat.entity.SiteSetting;

import app.base.BaseActivity;
import app.list.DownloadActivity;
import res.Defaults;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.download.task.DownloadTasks;
import app.browser.menu.BrowserDialogs;
import app.browser.menu.ScriptStore;
import app.find.FindBar;
import app.find.SelectorPanel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class BrowserWebPage extends BrowserPage {

    private ProgressBar progressBar;
    /**
     * Set to null by release(); every later method checks for null before touching it.
     */
    private CommonWebView webView;
    /**
     * Created on first use and reused only while it is still attached to a parent; a detached
     * panel is replaced.
     */
    private SelectorPanel selectorPanel;
    private FindBar findBar;

    public BrowserWebPage(BrowserTab tab) {
        super(tab);
        // Inflated with no root, then added with -1 and -1, which is MATCH_PARENT for width and
        // height.
        View layout = LayoutInflater.from(getContext()).inflate(LayoutIds.webPage, null);
        addView(layout, -1, -1);

        progressBar = layout.findViewById(ViewIds.progressBar);
        webView = layout.findViewById(ViewIds.webView);
        // Must run after webView is assigned, since the callback and the settings both use it.
        setupWebView();
    }

    /**
     * The injected script is built for this web view and the tab's current ad-block flag, and it
     * runs at both page start and page finish, so a single load injects it twice; the null
     * callback discards any result.
     */
    private void injectScript() {
        String js = ScriptStore.getTincatScript(getContext(), webView, tab.isAdBlockEnabled());
        webView.evaluateJavascript(js, null);
    }

    private void setupWebView() {
        WebViewCallback callback = new WebViewCallback(webView) {
            @Override
            public boolean shouldBlockUrl(String url) {
                // A URL is blocked only when the tab has ad-blocking on and an ad-block rule
                // matches it.
                return tab.isAdBlockEnabled() && AdblockRule.canBlock(url);
            }

            @Override
            public boolean canOpenTab(String targetUrl) {
                // An empty target is let through without a site check.
                if (StringUtils.isEmpty(targetUrl)) {
                    return true;
                }
                Uri uri = Uri.parse(targetUrl);
                String host = uri.getHost();
                if (SiteSetting.canBlockOpenTab(host)) {
                    Toast.makeText(getContext(), "block open tab", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }

            @Override
            public void onDownloadStart(String url, String contentDisposition, String mimetype, long contentLength) {
                // The current page URL is recorded next to the file URL, and the size and MIME
                // type come from the web view's download event.
                DownloadInfo info = new DownloadInfo(webView.getUrl(), url);
                info.fileLength = contentLength;
                info.mimeType = mimetype;
                DownloadActivity.addDownloadTask((BaseActivity) getContext(), info);
            }

            @Override
            public void onCloseWindow() {
                // A window closed by script sends the tab back one step instead of closing
                // anything.
                tab.goBack();
            }

            @Override
            public void onLongPress(DomInfo info) {
                // The order of this list must match the order of the dialog entries, because the
                // chosen index is looked up here again; a link wrapping an image with no selector
                // gives six entries, and index 3 is downloadImage.
                List<Integer> actions = new LinkedList<>();
                if (StringUtils.isNotEmpty(info.aHref)) {
                    actions.add(StringIds.openInNewTab);
                    actions.add(StringIds.openInBackground);
                    actions.add(StringIds.copyLink);
                }
                if (StringUtils.isNotEmpty(info.imgSrc)) {
                    actions.add(StringIds.downloadImage);
                    actions.add(StringIds.openImage);
                    actions.add(StringIds.searchImage);
                }
                if (StringUtils.isNotEmpty(info.selector)) {
                    actions.add(StringIds.selectElement);
                }
                // If the pressed element has no link, image or selector, no dialog is shown.
                if (actions.isEmpty()) {
                    return;
                }
                List<String> actionTexts = new LinkedList<>();
                for (int action : actions) {
                    actionTexts.add(getContext().getString(action));
                }
                DialogHelper.showList(
                        (Activity) getContext(),
                        null,
                        actionTexts.toArray(new String[actionTexts.size()]),
                        index -> onMenuItemSelected(actions, info, index)
                );
            }

            @Override
            public boolean interceptRequest(WebResourceRequest request) {
                return tab.shouldInterceptRequest(request);
            }

            @Override
            public WebView onCreateWindow() {
                // The popup tab keeps this tab's incognito state, and its page's web view is
                // returned so the WebView can deliver the new window into it.
                BrowserTab popTab = browser.newTab(false, tab.isIncognito());
                popTab.loadUrl(null);
                return popTab.getCurrPage().getWebView();
            }

            @Override
            public void onOpenExternalUrl(WebResourceRequest request) {
                // The check uses the URL of the current page, not the request, so nothing is
                // opened while no page is loaded.
                String targetUrl = webView.getUrl();
                if (StringUtils.isEmpty(targetUrl)) {
                    return;
                }
                // Magnet links are checked before the site setting, so the open-app block does not
                // apply to them.
                if (request.getUrl().toString().startsWith("magnet:")) {
                    DialogHelper.confirm(context, "download magnet link?", result -> onMagnetConfirmed(request, result));
                    return;
                }
                // The host is that of the page trying to launch the app, and it is the key for the
                // per-site setting.
                String host = UriHelper.parse(targetUrl).getHost();
                if (SiteSetting.canBlockOpenApp(host)) {
                    Toast.makeText(getContext(), "block open external app", Toast.LENGTH_SHORT).show();
                    return;
                }
                BrowserDialogs.showOpenAppDialog((BaseActivity) getContext(), host, request.getUrl());
            }

            private void onMagnetConfirmed(WebResourceRequest request, Boolean confirm) {
                if (!confirm) {
                    return;
                }
                String magnetLink = request.getUrl().toString();
                // The magnet link is resolved into download info through a callback, and only then
                // is the task created and the download list opened.
                DownloadTasks.fetchMagnet(context, magnetLink, info -> addMagnetDownload(info));
            }

            private void addMagnetDownload(DownloadInfo info) {
                DownloadTasks.createAndStart(context, info);
                Toast.makeText(context, "add download task success", Toast.LENGTH_SHORT).show();
                DownloadActivity.start(context);
            }

            @Override
            public void onPageStarted(String url) {
                injectScript();
            }

            @Override
            public void onPageFinished(String url) {
                progressBar.setVisibility(View.GONE);
                injectScript();

                // Incognito tabs leave no history entry.
                if (!tab.isIncognito()) {
                    History.addHistory(webView.getTitle(), webView.getUrl());
                }
                // A page that finishes loading while hidden, such as one in a background tab, is
                // paused at once.
                if (getVisibility() == View.GONE) {
                    BrowserWebPage.this.pause();
                }
                String targetUrl = webView.getUrl();
                if (StringUtils.isNotEmpty(targetUrl)) {
                    for (Script script : Script.getList()) {
                        // Only scripts whose enable flag equals 1 are run, and each matching
                        // script runs once per finished load.
                        if (script.enable == 1) {
                            // "*" in a script's site acts as a wildcard; the rest matches as written
                            if (script.site.contains("*")) {
                                // Pattern.quote wraps the site in \Q...\E, and each "*" becomes
                                // \E.*?\Q, which ends the quoting, matches any run of characters
                                // and quotes again; "a*b" becomes \Qa\E.*?\Qb\E, and because
                                // matches() needs the whole URL to match, "aXYb" matches but
                                // "aXYbc" does not.
                                String patternStr = Pattern.quote(script.site).replace("*", "\\E.*?\\Q");
                                Pattern pattern = Pattern.compile(patternStr);
                                Matcher matcher = pattern.matcher(targetUrl);
                                if (matcher != null && matcher.matches()) {
                                    webView.evaluateJavascript(script.getScriptString(), null);
                                }
                            } else if (targetUrl.startsWith(script.site)) {
                                webView.evaluateJavascript(script.getScriptString(), null);
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(int progress) {
                progressBar.setProgress(progress);
                // The listener reports loading as true while progress is under 100 and as false
                // once it reaches 100.
                if (progress < 100) {
                    progressBar.setVisibility(VISIBLE);
                    pageListener.onLoadingChanged(BrowserWebPage.this, true);
                } else {
                    progressBar.setVisibility(GONE);
                    pageListener.onLoadingChanged(BrowserWebPage.this, false);
                }
            }

            @Override
            public void onReceivedTitle(String url) {
                // The parameter is unused; the listener reads the title back through getTitle().
                pageListener.onTitleChanged(BrowserWebPage.this);
            }

            @Override
            public void onRequestFocus() {
                // When the page asks for focus, its own tab is selected.
                browser.selectTab(tab.tabId);
            }
        };

        // The settings receive the browser's fullscreen container and the tab's incognito flag.
        PageWebSettings webSettings = new PageWebSettings(
                browser.getFullscreenContainer(), tab.isIncognito()
        );

        webView.setup(webSettings, callback);

        // Extra matchers are added after setup, and only entries whose type is "Video" are
        // registered; all other entries are skipped.
        RequestMonitor requestMonitor = webView.getRequestMonitor();
        JSONArray extendMatchers = ScriptStore.getExtendMatchers(getContext());
        if (extendMatchers == null) {
            return;
        }
        for (int i = 0; i < extendMatchers.size(); ++i) {
            JSONObject item = extendMatchers.getJSONObject(i);
            if ("Video".equals(item.getString("type"))) {
                requestMonitor.addMatcher(MatcherType.Video, item.getString("siteMatcher"), item.getString("ruleMatcher"));
            }
        }
    }

    private void onMenuItemSelected(List<Integer> actions, DomInfo info, Integer index) {
        // The index comes from the dialog and maps into the same list built in onLongPress.
        int selectAction = actions.get(index);
        if (selectAction == StringIds.openInNewTab) {
            // The first newTab argument is false here and true for the background case, which
            // matches the two toasts.
            BrowserTab newTab = browser.newTab(false, tab.isIncognito());
            newTab.loadUrl(info.aHref);
            Toast.makeText(getContext(), "new tab created", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectAction == StringIds.openInBackground) {
            BrowserTab newTab = browser.newTab(true, tab.isIncognito());
            newTab.loadUrl(info.aHref);
            Toast.makeText(getContext(), "new tab created in background", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectAction == StringIds.copyLink) {
            DeviceUtils.copyToClipboard(getContext(), info.aHref);
            Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectAction == StringIds.downloadImage) {
            DownloadInfo downloadInfo = new DownloadInfo(webView.getUrl(), info.imgSrc);
            DownloadActivity.addDownloadTask((BaseActivity) getContext(), downloadInfo);
            return;
        }
        if (selectAction == StringIds.openImage) {
            BrowserTab newTab = browser.newTab(false, tab.isIncognito());
            newTab.loadUrl(info.imgSrc);
            return;
        }
        if (selectAction == StringIds.searchImage) {
            // The image URL is URL-encoded so it can go into the query string, and the search page
            // loads in the current tab.
            String targetUrl = "https://images.google.com/searchbyimage?image_url=" + TextUtil.urlEncode(info.imgSrc);
            tab.loadUrl(targetUrl);
            return;
        }
        if (selectAction == StringIds.selectElement) {
            if (selectorPanel == null || selectorPanel.getParent() == null) {
                selectorPanel = new SelectorPanel(webView);
                RelativeLayout parent = (RelativeLayout) webView.getParent();
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(getContext(), 284f), -2);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.setMargins(0, 0, DisplayUtil.dpToPx(getContext(), 4), DisplayUtil.dpToPx(getContext(), 4));
                parent.addView(selectorPanel, params);
            }
            // The selector is loaded on every selection, whether the panel was just created or
            // reused.
            selectorPanel.loadSelectors(info.selector);
        }
    }

    @Override
    public boolean canGoBack() {
        // After release() the page reports that it cannot go back.
        return webView != null && webView.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    @Override
    public void release() {
        // Only the first release destroys the view; later calls do nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * goBack steps back one history entry and goForward steps forward one. Pending loads are
     * stopped first so they don't override the step. The two calls must stay paired.
     */
    @Override
    public void goBack() {
        if (webView != null) {
            webView.stopLoading();
            webView.goBack();
        }
    }

    @Override
    public void goForward() {
        if (webView != null) {
            webView.stopLoading();
            webView.goForward();
        }
    }

    @Override
    public Object getFavicon() {
        // A released page or a page without a bitmap falls back to the default favicon, so the
        // result is either a Bitmap or that default.
        if (webView == null) {
            return Defaults.favicon;
        }
        Bitmap bitmap = webView.getFavicon();
        if (bitmap != null) {
            return bitmap;
        }
        return Defaults.favicon;
    }

    @Override
    public String getTitle() {
        if (webView == null) {
            // "blank" stands in for a released page and for an empty title; other titles are
            // trimmed.
            return "blank";
        }
        String title = webView.getTitle();
        if (StringUtils.isEmpty(title)) {
            return "blank";
        } else {
            return title.trim();
        }
    }

    @Override
    public String getUrl() {
        if (webView == null) {
            // After release the URL is null rather than the last loaded address.
            return null;
        }
        return webView.getUrl();
    }

    @Override
    public CommonWebView getWebView() {
        return webView;
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        // Calls made after release, or with a null or empty URL, are ignored.
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void pause() {
        // The pause is only requested when the web view reports that it can pause.
        if (webView != null && webView.canPause()) {
            webView.onPause();
        }
    }

    @Override
    public void resume() {
        if (webView != null) {
            webView.onResume();
            // The listener hears about the resume only when the view still exists.
            pageListener.onResumed(this);
        }
    }

    @Override
    public void reload() {
        if (webView != null) {
            // The load in progress is stopped before the reload begins.
            webView.stopLoading();
            webView.reload();
        }
    }

    public void showFindBar() {
        // Only one attached find bar exists at a time; a detached one is replaced by a new one.
        if (findBar != null && findBar.getParent() != null) {
            return;
        }
        findBar = new FindBar(webView);

        RelativeLayout parent = (RelativeLayout) webView.getParent();
        // The find bar is full width (-1) with wrap-content height (-2), pinned to the bottom with
        // an 8dp margin on every side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int padding = DisplayUtil.dpToPx(getContext(), 8);
        params.setMargins(padding, padding, padding, padding);
        parent.addView(findBar, params);
    }

}
