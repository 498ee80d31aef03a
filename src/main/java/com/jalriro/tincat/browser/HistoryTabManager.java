/*
 * Keeps a stack of pages for one tab, newest at index 0 of pages, and opens each new URL in a
 * fresh page pushed on top rather than navigating the current one. loadUrl and
 * shouldInterceptRequest both go through openPage and then append the URL to urlHistory. goBack
 * pops pages with a closing animation and closes the tab once the stack is empty. goForward first
 * uses the front page's own forward history, and otherwise opens the URL recorded after the
 * current one in urlHistory.
 */
package com.jalriro.tincat.browser;

import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebResourceRequest;

import com.jalriro.common.util.AnimationUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import res.AnimIds;

public final class HistoryTabManager extends BrowserTab {

    /**
     * Every URL opened by loadUrl or by an intercepted request is appended and never removed.
     * goForward scans it to find the URL that followed the current one.
     */
    private List<String> urlHistory = new LinkedList<>();

    public HistoryTabManager(Browser browser, boolean isIncognito, TabStateListener listener) {
        super(browser, isIncognito, listener);
    }

    private boolean isSameUrl(String url1, String url2) {
        if (url1 != null && url1.endsWith("/")) {
            url1 = url1.substring(0, url1.length() - 1);
        }
        if (url2 != null && url2.endsWith("/")) {
            url2 = url2.substring(0, url2.length() - 1);
        }
        return StringUtils.equals(url1, url2);
    }

    /**
     * 打开新页面
     */
    private void openPage(final String url, final Map<String, String> headers) {
        // In every branch the new page is added to pageContainer and inserted at index 0, so it
        // becomes the front page and the previous one stays underneath for goBack.
        final BrowserPage page0 = getCurrPage();
        // 当前页面是首页, 直接打开新页面
        if (page0 != null && page0 instanceof HomePage) {
            final BrowserPage page = new BrowserWebPage(this);
            pageContainer.addView(page, -1, -1);
            pages.add(0, page);

            page.loadUrl(url, headers);
            showPage(page);
        } else {
            if ("tincat://tab/home".equals(url)) {
                final BrowserPage page = new HomePage(this);
                pageContainer.addView(page, -1, -1);
                pages.add(0, page);

                showPage(page);
            } else {
                final BrowserPage page = new BrowserWebPage(this);
                pageContainer.addView(page, -1, -1);
                pages.add(0, page);

                // After the insert, index 1 holds the page that was in front, so the open
                // animations only run when such a page exists.
                if (pages.size() > 1) {
                    final BrowserPage currPage = pages.get(1);
                    // Loading waits until the outgoing page's exit animation ends, so the URL
                    // starts loading and the new page is shown only after the transition.
                    Runnable task = () -> page.loadUrl(url, headers);

                    page.setVisibility(View.VISIBLE);
                    AnimationUtil.play(page, AnimIds.page_open_enter, null);

                    AnimationUtil.play(currPage, AnimIds.page_open_exit, new AnimationUtil.AnimationCallback() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            task.run();
                            showPage(page);
                        }
                    });
                } else {
                    page.loadUrl(url, headers);
                    showPage(page);
                }
            }
        }
    }

    @Override
    public void loadUrl(String url) {
        openPage(url, null);

        // 添加记录
        urlHistory.add(url);
    }

    @Override
    public boolean shouldInterceptRequest(WebResourceRequest request) {
        final Map<String, String> headers0 = request.getRequestHeaders();
        // A request without headers gets an empty map so that a Referer can still be added.
        final Map<String, String> headers = headers0 == null ? new HashMap<>() : headers0;

        // A missing or empty Referer is filled with the current page's URL, so the new page is
        // requested as if linked from the page that triggered it.
        if (StringUtils.isEmpty(headers.get("Referer"))) {
            headers.put("Referer", getCurrPage().getUrl());
        }

        openPage(request.getUrl().toString(), headers);

        // 添加记录
        urlHistory.add(request.getUrl().toString());

        // Unlike SingleTabManager, which returns false, this returns true once the URL has been
        // opened in a new page.
        return true;
    }

    @Override
    public void goBack() {
        if (pages.isEmpty()) {
            browser.closeTab(tabId);
        } else {
            final BrowserPage page0 = pages.get(0);
            // The page's own back history is used up before the page itself is popped.
            if (page0.canGoBack()) {
                page0.goBack();
            } else {
                // 后面有页面
                if (pages.size() > 1) {
                    // The front page leaves pages before the animation starts, so next is already
                    // the current page while both views are still on screen.
                    final BrowserPage page = pages.remove(0);
                    final BrowserPage next = pages.get(0);

                    if (next instanceof HomePage) {
                        toolbar.setVisibility(View.GONE);
                    }

                    AnimationUtil.play(next, AnimIds.page_close_enter, null);

                    AnimationUtil.play(page, AnimIds.page_close_exit, new AnimationUtil.AnimationCallback() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Both pages are paused for the transition; at the end only next is
                            // resumed, and the popped page's view is closed.
                            next.setVisibility(View.VISIBLE);
                            next.pause();
                            page.pause();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            page.closeView();
                            next.resume();
                        }
                    });
                }
                // 什么都没有了, 关闭标签
                else {
                    pages.remove(0).closeView();
                }

                // Only the last-page branch can empty the stack here, and the tab is then closed
                // too.
                if (pages.isEmpty()) {
                    browser.closeTab(tabId);
                }
            }
        }
    }

    @Override
    public void goForward() {
        final BrowserPage page = getCurrPage();
        if (page != null) {
            if (page.canGoForward()) {
                page.goForward();
            } else {
                final String currUrl = page.getUrl();

                // Scans from newest to oldest. A match on the last entry makes get(index + 1)
                // throw, which is caught, and the scan moves on to older matches. With history [A,
                // B, A] and current page A, index 2 throws, index 0 matches and B opens. The URL
                // opened here is not added to urlHistory.
                int index = urlHistory.size() - 1;
                while (index >= 0) {
                    if (isSameUrl(currUrl, urlHistory.get(index))) {
                        try {
                            openPage(urlHistory.get(index + 1), null);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    index--;
                }
            }
        }
    }
}
