/*
 * Runs a tab with one web page that is reused for every URL, and pushes a HomePage on top only for
 * the home URL. Back removes a front HomePage or steps back in the web page, and closes the tab
 * when there is nothing left to go back to. Requests are never intercepted.
 */
package com.jalriro.tincat.browser;

import android.webkit.WebResourceRequest;

public final class SingleTabManager extends BrowserTab {

    public SingleTabManager(Browser browser, boolean isIncognito, TabStateListener listener) {
        super(browser, isIncognito, listener);
    }

    @Override
    public void loadUrl(String url) {
        if ("tincat://tab/home".equals(url)) {
            HomePage page = new HomePage(this);
            pageContainer.addView(page, -1, -1);
            pages.add(0, page);
            showPage(page);
        } else {
            BrowserPage page0 = getCurrPage();
            // A front HomePage is dropped so the URL loads in the page beneath it, or in a new
            // BrowserWebPage if none remains.
            if (page0 != null && page0 instanceof HomePage) {
                pages.remove(0).closeView();
            }

            BrowserPage page = getCurrPage();
            // When no page remains, a new BrowserWebPage is created so the URL has a page to load
            // in.
            if (page == null) {
                page = new BrowserWebPage(this);
                pageContainer.addView(page, -1, -1);
                pages.add(0, page);
            }

            page.loadUrl(url, null);
            page.showView();
        }
    }

    @Override
    public boolean shouldInterceptRequest(WebResourceRequest request) {
        return false;
    }

    @Override
    public void goBack() {
        if (pages.isEmpty()) {
            browser.closeTab(tabId);
        } else {
            BrowserPage page = getCurrPage();
            if (page instanceof HomePage) {
                // Removing the HomePage reveals the web page beneath, if any, with its history
                // unchanged.
                pages.remove(0).closeView();

                page = getCurrPage();
                if (page != null) {
                    page.showView();
                } else {
                    browser.closeTab(tabId);
                }
            } else {
                if (page.canGoBack()) {
                    page.goBack();
                } else {
                    browser.closeTab(tabId);
                }
            }
        }
    }

    @Override
    public void goForward() {
        BrowserPage page = getCurrPage();
        // Forward only moves within the page's own history, since this manager keeps no URL list
        // to fall back on.
        if (page != null && page.canGoForward()) {
            page.goForward();
        }
    }
}
