/*
 * Hosts one browser tab: a chosen toolbar layout above a page container and an ordered list of
 * pages whose front entry, index 0, is the current page. The constructor wires the toolbar buttons
 * to private handlers and builds one PageListener that every page of the tab reports to; it
 * mirrors the front page's loading state and title into the toolbar and passes changes on to the
 * TabStateListener. activate, deactivate and close drive all pages' visibility and lifetime.
 * Subclasses supply navigation (loadUrl, goBack, goForward) and request interception.
 */
package com.jalriro.tincat.browser;

import app.ui.LayoutBinder;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.browser.menu.BrowserDialogs;
import app.browser.menu.SettingsStore;
import app.net.ApiClient;
import app.core.AppHelper;
import app.miniapp3.MiniAppRepo;
import app.list.BookmarkEditActivity;
import app.list.BookmarkFolderActivity;
import app.extract.SearchActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tincat.entity.QuickAccess;
import com.jalriro.tincat.entity.ReadLater;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;

import com.jalriro.common.util.BitmapUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.ViewUtil;

public abstract class BrowserTab extends FrameLayout {
    protected Browser browser;
    protected TextView tabCountView;
    protected TextView titleView;
    protected LinearLayout toolbar;
    protected FrameLayout pageContainer;
    /**
     * Seeded from settings at construction and re-read on every reloadPage, so a value set through
     * setEnableAdBlock holds only until the next reload.
     */
    protected boolean adBlockEnabled;
    protected boolean incognito;
    /**
     * Index 0 is the current page; later entries stay alive but hidden. An empty list means no
     * current page, and the getters then return null or "blank".
     */
    protected List<BrowserPage> pages = new LinkedList<>();
    protected String tabId;
    protected View refreshButton,stopButton;
    protected BrowserPage.PageListener pageListener;
    protected TabStateListener tabListener;

    public BrowserTab(Browser browser, boolean incognito, TabStateListener tabListener) {
        super(browser.getContext());
        // In the layout editor the constructor stops here, leaving every field unset.
        if (isInEditMode()) {
            return;
        }
        this.tabListener = tabListener;
        this.browser = browser;
        this.incognito = incognito;
        this.adBlockEnabled = SettingsStore.getAdBlockEnable();
        // A random UUID gives each tab its own id; BrowserWebPage passes it to browser.selectTab
        // when its WebView requests focus.
        this.tabId = UUID.randomUUID().toString();
        // Only the exact value "Top" picks the top toolbar; any other value gets the bottom one.
        int res = SettingsStore.getToolbarLayout(getContext()).equals("Top") ? LayoutIds.tab_toolbar_top : LayoutIds.tab_toolbar_bottom;
        LayoutBinder binder = new LayoutBinder(getContext(), res);
        View view = binder.getRoot();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        toolbar = binder.findTypedView(ViewIds.toolbar, LinearLayout.class);
        pageContainer = binder.findTypedView(ViewIds.page_container, FrameLayout.class);
        titleView = binder.findTypedView(ViewIds.title, TextView.class);
        tabCountView = binder.findTypedView(ViewIds.tab_count, TextView.class);
        refreshButton = binder.findView(ViewIds.refresh);
        stopButton = binder.findView(ViewIds.stop);
        titleView.setOnClickListener(v -> {
            onTitleClicked(incognito, v);
        });
        refreshButton.setOnClickListener(v -> {
            onRefreshClicked(v);
        });
        stopButton.setOnClickListener(v -> {
            onStopClicked(v);
        });
        // The tab count view's parent acts as the tab switcher button; on tablets it is hidden but
        // still gets its click listener.
        View home = (View) tabCountView.getParent();
        if (SettingsStore.isTablet(getContext())) {
            home.setVisibility(View.GONE);
        }
        home.setOnClickListener(v -> {
            onTabCountClicked(browser, v);
        });
        binder.findView(ViewIds.add).setOnClickListener(v -> {
            onMenuClicked(v);
        });
        // A long press on the add button opens the bookmark folder with id 0 instead of the add
        // menu.
        binder.findView(ViewIds.add).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BookmarkFolderActivity.openFolder(getContext(), 0L);
                return true;
            }
        });
        binder.findView(ViewIds.home).setOnClickListener(v -> {
            onHomeButtonClicked(v);
        });
        binder.findView(ViewIds.extract).setOnClickListener(v -> {
            onExtractClicked(v);
        });
        binder.findView(ViewIds.more).setOnClickListener(v -> {
            onOverflowClicked(v);
        });
        // This single listener serves every page of the tab, so loading and title events are acted
        // on only when they come from the front page.
        pageListener = new BrowserPage.PageListener() {
            @Override
            public void onLoadingChanged(BrowserPage page, boolean loading) {
                if (page == getCurrPage()) {
                    // Exactly one of refresh and stop is visible: stop while loading, refresh
                    // otherwise.
                    refreshButton.setVisibility(loading ? View.GONE : View.VISIBLE);
                    stopButton.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onResumed(BrowserPage page) {
                titleView.setText(page.getTitle());
                // Fullscreen hides the toolbar for any page, and the home page hides it too; only
                // a web page outside fullscreen shows it, with the buttons set from whether its
                // WebView has finished loading.
                if (browser.isFullscreen()) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    if (page instanceof HomePage) {
                        toolbar.setVisibility(View.GONE);
                    } else {
                        boolean finished = page.getWebView().isPageFinished();
                        refreshButton.setVisibility(finished ? View.VISIBLE : View.GONE);
                        stopButton.setVisibility(finished ? View.GONE : View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                    }
                }
                // onTabUpdated fires on every resume, even for a page that is not in front.
                tabListener.onTabUpdated(BrowserTab.this);
            }

            @Override
            public void onPageReady(BrowserPage page) {
                // A ready page is handled as a title change, so it updates the tab only when it is
                // the front page.
                onTitleChanged(page);
            }

            @Override
            public void onPageResumed(BrowserPage page) {
                onResumed(page);
            }

            @Override
            public void onTitleChanged(BrowserPage page) {
                if (page == getCurrPage()) {
                    titleView.setText(page.getTitle());
                    tabListener.onTabShown(BrowserTab.this);
                }
            }
        };
    }

    private void onExtractClicked(View v) {
        final BrowserPage page = getCurrPage();
        // A missing page or empty URL does nothing; otherwise extraction runs only through
        // AppHelper.runIfPremium.
        if (page == null || StringUtils.isEmpty(page.getUrl())) {
            return;
        }
        Activity activity = (Activity) getContext();
        AppHelper.runIfPremium(activity, () -> {
            requestExtract(page);
        });
    }

    private void requestExtract(BrowserPage page) {
        String url = page.getUrl();
        JSONObject data = new JSONObject();
        data.put("url",url);
        // Posts a JSON body of {"url": url}; the callback gets the page and URL as they were at
        // click time, not whatever is in front when the reply arrives.
        ApiClient.sendRequestPostDefault((Activity)getContext(),"https://www.service.example/v1/app/extract",data,new ExtractCallback(this,page,url));
    }

    private static void loadSearchResult(BrowserPage page, String url) {
        page.loadUrl(url, null);
    }

    private void onTitleClicked(boolean incognito, View v) {
        final BrowserPage page = getCurrPage();
        if (page != null) {
            // The page is captured at click time, so the search result loads into that page with
            // no headers, even if another page has come to the front since.
            SearchActivity.open((BaseActivity) getContext(), page.getUrl(), incognito, result -> loadSearchResult(page, result));
        }
    }

    private void onOverflowClicked(View v) {
        BrowserDialogs.showTabMenu(this);
    }

    private void onRefreshClicked(View v) {
        reloadPage();
    }

    private void onStopClicked(View v) {
        BrowserPage page = getCurrPage();
        if (page != null) {
            WebView webView = page.getWebView();
            if (webView != null) {
                webView.stopLoading();
            }
        }
    }

    private static void onTabCountClicked(Browser browser, View v) {
        browser.showTabSwitcher();
    }

    /**
     * which is the row index from onMenuClicked's dialog: 0 quick access, 1 bookmark, 2 read
     * later, 3 mini app. The cases must follow the order of that string array.
     */
    private void onAddMenuChosen(BrowserPage page, Integer which) {
        String title = page.getTitle();
        String url = page.getUrl();
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "wait page load finish", Toast.LENGTH_SHORT).show();
            return;
        }
        Object icon = page.getFavicon();
        // Only a Bitmap favicon is encoded; a drawable id, which BrowserWebPage returns when there
        // is no icon, leaves iconData null.
        String iconData = null;
        if (icon != null) {
            if (icon instanceof Bitmap) {
                iconData = BitmapUtils.encode((Bitmap) icon);
            }
        }
        switch (which) {
            case 0:
                QuickAccess.addQuickAccess(title, url, iconData);
                Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                BookmarkEditActivity.launch(getContext(), title, iconData, url);
                break;
            case 2:
                ReadLater.addReadLater(title, url);
                Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // The mini app takes the WebView's own favicon rather than the encoded iconData.
                MiniAppRepo.create(getContext(), title, url, page.getWebView().getFavicon());
                Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void onMenuClicked(View v) {
        final BrowserPage page = getCurrPage();
        if (page != null) {
            Activity context = (Activity) getContext();
            DialogHelper.showList(context,
                    context.getString(StringIds.add_to),
                    new String[]{context.getString(StringIds.quick_access),
                            context.getString(StringIds.bookmark),
                            context.getString(StringIds.read_later),
                            "Mini App"},
                    which -> onAddMenuChosen(page, which));
        }
    }

    private void onHomeButtonClicked(View v) {
        loadUrl("tincat://tab/home");
    }

    /**
     * Every page in the list is paused, not only the current one.
     */
    public void pause() {
        for (BrowserPage page : pages) {
            page.pause();
        }
    }

    public void resumeCurrPage() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            page.resume();
            if (page instanceof BrowserWebPage) {
                // The toolbar is restored only for a web page; for any other page the listener's
                // onResumed decides.
                setToolbarVisible(!browser.isFullscreen());
            }
        }
    }

    public abstract void loadUrl(String url);

    public abstract boolean shouldInterceptRequest(WebResourceRequest request);

    public void reloadPage() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            // The ad block setting is re-read before reloading, so a changed setting takes effect
            // on this load.
            adBlockEnabled = SettingsStore.getAdBlockEnable();
            page.reload();
        }
    }

    protected void activate() {
        setVisibility(View.VISIBLE);
        // The front page is shown and resumed, and every other page is hidden and paused; for a
        // web page, resuming fires onResumed, which refreshes the toolbar.
        if (!pages.isEmpty()) {
            pages.get(0).showView();
            for (int i = 1; i < pages.size(); i++) {
                pages.get(i).hideView();
            }
        }
    }

    protected void showPage(BrowserPage page) {
        // Pages from index 1 on are hidden before the given page is shown; index 0 is left
        // untouched by the loop.
        for (int i = 1; i < pages.size(); i++) {
            pages.get(i).hideView();
        }
        page.showView();
    }

    /**
     * Each page is released and detached, then the list is cleared so getCurrPage returns null
     * afterwards, and the tab removes itself from the browser.
     */
    protected void close() {
        setVisibility(View.GONE);
        for (BrowserPage page : pages) {
            page.closeView();
        }
        pages.clear();
        ViewUtil.removeFromParent(browser, this, null);
    }

    public abstract void goBack();

    public abstract void goForward();

    /**
     * Unlike activate, this hides and pauses every page, the front one included.
     */
    protected void deactivate() {
        setVisibility(View.GONE);
        for (BrowserPage page : pages) {
            page.hideView();
        }
    }

    public Browser getBrowser() {
        return browser;
    }

    public BrowserPage getCurrPage() {
        if (pages.isEmpty()) {
            return null;
        } else {
            return pages.get(0);
        }
    }

    public Object getFavicon() {
        // Incognito tabs always report the incognito drawable id, whatever page is in front.
        if (incognito) {
            return DrawableIds.incognito;
        }
        BrowserPage page = getCurrPage();
        if (page != null) {
            return page.getFavicon();
        } else {
            return null;
        }
    }

    protected FrameLayout getPageContainer() {
        return pageContainer;
    }

    public BrowserPage.PageListener getPageListener() {
        return pageListener;
    }

    public String getTabId() {
        return tabId;
    }

    public String getTitle() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            return page.getTitle();
        }
        // With no page the title is "blank", the same text BrowserWebPage gives for an empty
        // title.
        return "blank";
    }

    public String getUrl() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            return page.getUrl();
        }
        return null;
    }

    public boolean isAdBlockEnabled() {
        return adBlockEnabled;
    }

    public boolean isIncognito() {
        return incognito;
    }

    public void setEnableAdBlock(boolean enableAdBlock) {
        this.adBlockEnabled = enableAdBlock;
    }

    protected void setTabCount(int tabCount) {
        // The count becomes text by string concatenation, so 3 shows as "3".
        tabCountView.setText(tabCount + "");
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * onTabShown fires when the front page's title changes or its page becomes ready; onTabUpdated
     * fires on each page resume.
     */
    public interface TabStateListener {
        void onTabShown(BrowserTab tab);

        void onTabUpdated(BrowserTab tab);
    }
}
