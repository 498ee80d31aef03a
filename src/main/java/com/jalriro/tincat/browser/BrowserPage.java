package com.jalriro.tincat.browser;

import android.view.View;
import android.widget.FrameLayout;

import com.jalriro.common.webview.CommonWebView;

import java.util.Map;

import app.base.BaseActivity;

/**
 * One page of a tab: a web page (BrowserWebPage) or the home page. The tab shows one page at a time,
 * the one in front of its page stack.
 */
public abstract class BrowserPage extends FrameLayout {

    /**
     * What a page tells its tab.
     */
    public interface PageListener {
        void onLoadingChanged(BrowserPage page, boolean loading);

        void onTitleChanged(BrowserPage page);

        void onPageReady(BrowserPage page);

        void onResumed(BrowserPage page);

        void onPageResumed(BrowserPage page);
    }

    protected final BrowserTab tab;

    protected final Browser browser;

    protected final PageListener pageListener;

    // the screen the page shows in
    protected final BaseActivity host;

    public BrowserPage(BrowserTab tab) {
        super(tab.getContext());
        this.tab = tab;
        this.browser = tab.getBrowser();
        this.pageListener = tab.getPageListener();
        this.host = (BaseActivity) tab.getContext();
    }

    public abstract boolean canGoBack();

    public abstract boolean canGoForward();

    public abstract void release();

    /**
     * Goes back one step in the page's own history.
     */
    public abstract void goBack();

    /**
     * Goes forward one step in the page's own history.
     */
    public abstract void goForward();

    /**
     * A Bitmap, or the id of a drawable.
     */
    public abstract Object getFavicon();

    public abstract String getTitle();

    public abstract String getUrl();

    public abstract CommonWebView getWebView();

    /**
     * Loads a URL (or a javascript: URL) with the given headers.
     */
    public abstract void loadUrl(String url, Map<String, String> headers);

    public abstract void pause();

    public abstract void resume();

    public abstract void reload();

    public void showView() {
        setVisibility(View.VISIBLE);
        resume();
    }

    public void hideView() {
        setVisibility(View.GONE);
        pause();
    }

    public void closeView() {
        release();
        if (getParent() != null) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
    }
}
