/*
 * A tab that keeps its pages in pages, pushing new ones at the front. The built-in home URL
 * becomes a separate HomePage layered above a web page. Loading a real URL first drops any home
 * page on top, then reuses or creates one BrowserWebPage. Going back removes the home page, steps
 * back in the web page, or closes the tab.
 */
package com.jalriro.tincat.browser;

import android.webkit.WebResourceRequest;

public final class DefaultTab extends BaseTab {

    public DefaultTab(Browser browser, boolean incognito, TabListener tabListener) {
        super(browser, incognito, tabListener);
    }

    @Override
    public void loadUrl(String url) {
        // The home URL always adds a fresh HomePage over whatever is already there, without
        // loading anything into a web page.
        if ("tincat://tab/home".equals(url)) {
            HomePage page = new HomePage(this);
            pageContainer.addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            pages.add(0, page);
            activatePage(page);
            return;
        }
        BrowserPage page = getCurrPage();
        if (page != null && page instanceof HomePage) {
            // A home page on top is closed first, so the URL loads in the web page beneath it or
            // in a new one.
            pages.remove(0).close();
        }
        page = getCurrPage();
        if (page == null) {
            page = new BrowserWebPage(this);
            pageContainer.addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            pages.add(0, page);
        }
        page.loadUrl(url, null);
        page.show();
    }

    @Override
    public boolean shouldBlockRequest(WebResourceRequest request) {
        // This tab type never blocks requests.
        return false;
    }

    @Override
    public void goBack() {
        // Back closes the whole tab in three cases: there is no page, a home page has nothing
        // beneath it, or the page has no history.
        if (pages.isEmpty()) {
            browser.closeTab(tabId);
        } else {
            BrowserPage page = getCurrPage();
            if (page instanceof HomePage) {
                pages.remove(0).close();
                page = getCurrPage();
                if (page != null) {
                    page.show();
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
        if (page != null && page.canGoForward()) {
            page.goForward();
        }
    }
}
