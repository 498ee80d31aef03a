package com.jalriro.tincat.browser;

import app.ui.LayoutBinder;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.browser.menu.AppSettings;
import app.browser.menu.BrowserMenu;
import app.core.ApiClient;
import app.core.AppHelper;
import app.data.MiniAppRepository;
import app.extract.BookmarkFolderActivity;
import app.extract.BookmarkPage;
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

import app.base.ActivityLauncher;

import app.util.BitmapUtils;
import app.util.DialogUtils;
import app.util.ViewUtil;

public abstract class BaseTab extends FrameLayout {
    protected Browser browser;
    protected TextView tabCountView;
    protected TextView titleView;
    protected LinearLayout toolbar;
    protected FrameLayout pageContainer;
    protected boolean adBlockEnabled;
    protected boolean incognito;
    protected List<BrowserPage> pages = new LinkedList<>();
    protected String tabId;
    protected View refreshButton,stopButton;
    protected BrowserPage.PageListener pageListener;
    protected TabListener tabListener;

    public BaseTab(Browser browser, boolean incognito, TabListener tabListener) {
        super(browser.getContext());
        if (isInEditMode()) {
            return;
        }
        this.tabListener = tabListener;
        this.browser = browser;
        this.incognito = incognito;
        this.adBlockEnabled = AppSettings.isAdBlockEnabled();
        this.tabId = UUID.randomUUID().toString();
        int res = AppSettings.getToolbarLayout(getContext()).equals("Top") ? LayoutIds.tab_toolbar_top : LayoutIds.tab_toolbar_bottom;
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
        View home = (View) tabCountView.getParent();
        if (AppSettings.isTablet(getContext())) {
            home.setVisibility(View.GONE);
        }
        home.setOnClickListener(v -> {
            onTabCountClicked(browser, v);
        });
        binder.findView(ViewIds.add).setOnClickListener(v -> {
            onMenuClicked(v);
        });
        binder.findView(ViewIds.add).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BookmarkPage.open(getContext(), 0L);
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
        pageListener = new BrowserPage.PageListener() {
            @Override
            public void onPageOpened(BrowserPage page, boolean loading) {
                if (page == getCurrPage()) {
                    refreshButton.setVisibility(loading ? View.GONE : View.VISIBLE);
                    stopButton.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPageSelected(BrowserPage page) {
                titleView.setText(page.getTitle());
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
                tabListener.onTabUpdated(BaseTab.this);
            }

            @Override
            public void onPageCreated(BrowserPage page) {
                if (page == getCurrPage()) {
                    titleView.setText(page.getTitle());
                    tabListener.onTabShown(BaseTab.this);
                }
            }
        };
    }

    private void onExtractClicked(View v) {
        final BrowserPage page = getCurrPage();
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
        ApiClient.post((Activity)getContext(),"https://www.service.example/v1/app/extract",data,new ExtractCallback(this,page,url));
    }

    private static void loadSearchResult(BrowserPage page, String url) {
        page.loadUrl(url, null);
    }

    private void onTitleClicked(boolean incognito, View v) {
        final BrowserPage page = getCurrPage();
        if (page != null) {
            SearchActivity.open((ActivityLauncher) getContext(), page.getUrl(), incognito, result -> loadSearchResult(page, result));
        }
    }

    private void onOverflowClicked(View v) {
        BrowserMenu.showMenu(this);
    }

    private void onRefreshClicked(View v) {
        reload();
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
        browser.showTabList();
    }

    private void onAddMenuChosen(BrowserPage page, Integer which) {
        String title = page.getTitle();
        String url = page.getUrl();
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "wait page load finish", Toast.LENGTH_SHORT).show();
            return;
        }
        Object icon = page.getFavicon();
        String iconData = null;
        if (icon != null) {
            if (icon instanceof Bitmap) {
                iconData = BitmapUtils.toBase64((Bitmap) icon);
            }
        }
        switch (which) {
            case 0:
                QuickAccess.addQuickAccess(title, url, iconData);
                Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                BookmarkFolderActivity.start(getContext(), title, iconData, url);
                break;
            case 2:
                ReadLater.addReadLater(title, url);
                Toast.makeText(getContext(), "add success", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                MiniAppRepository.createApp(getContext(), title, url, page.getWebView().getFavicon());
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
            DialogUtils.showList(context,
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

    public void pause() {
        for (BrowserPage page : pages) {
            page.pause();
        }
    }

    public void resume() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            page.resume();
            if (page instanceof BrowserWebPage) {
                setToolbarVisible(!browser.isFullscreen());
            }
        }
    }

    public abstract void loadUrl(String url);

    public abstract boolean shouldBlockRequest(WebResourceRequest request);

    public void reload() {
        BrowserPage page = getCurrPage();
        if (page != null) {
            adBlockEnabled = AppSettings.isAdBlockEnabled();
            page.refresh();
        }
    }

    protected void activate() {
        setVisibility(View.VISIBLE);
        if (!pages.isEmpty()) {
            pages.get(0).show();
            for (int i = 1; i < pages.size(); i++) {
                pages.get(i).hide();
            }
        }
    }

    protected void activatePage(BrowserPage page) {
        for (int i = 1; i < pages.size(); i++) {
            pages.get(i).hide();
        }
        page.show();
    }

    protected void close() {
        setVisibility(View.GONE);
        for (BrowserPage page : pages) {
            page.close();
        }
        pages.clear();
        ViewUtil.removeView(browser, this, null);
    }

    public abstract void goBack();

    public abstract void goForward();

    protected void deactivate() {
        setVisibility(View.GONE);
        for (BrowserPage page : pages) {
            page.hide();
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
        tabCountView.setText(tabCount + "");
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface TabListener {
        void onTabShown(BaseTab tab);

        void onTabUpdated(BaseTab tab);
    }
}
