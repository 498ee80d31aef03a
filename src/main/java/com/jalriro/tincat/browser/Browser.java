/*
 * Hosts browser tabs as stacked child views and tracks which one is current by id. init must run
 * first, because it stores the outer callback and builds the TabStateListener given to every tab
 * that newTab creates. newTab, closeTab, closeAllTabs and selectTab all end in setCurrTab.
 * setCurrTab activates one tab, deactivates the rest, updates the tab count on the active tab and
 * reports the change. enterFullscreen hides the current tab's toolbar and the system bars, and it
 * saves the previous system UI flags so exitFullscreen can restore them.
 */
package com.jalriro.tincat.browser;

import app.browser.menu.SettingsStore;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tincat.component.TabIndicatorActivity;

import java.util.LinkedList;
import java.util.List;

public final class Browser extends RelativeLayout {
    /**
     * Id of the current tab. It may name no tab in the list, and then getCurrTab returns null.
     */
    private String currTabId;
    private TabCallback listener;
    /**
     * Insertion order is the order sent to the switcher. It also decides which neighbour becomes
     * current when the current tab closes.
     */
    private List<BrowserTab> tabs = new LinkedList<>();
    private FrameLayout fullscreenContainer; // 自定义全屏的主面板
    private BrowserTab.TabStateListener tabListener;
    private int savedUiVisibility;
    private boolean fullscreen = false;

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tab type depends on the speedup-navigation setting at creation time. The tab is
     * deactivated before it is added, so it stays inactive until setCurrTab activates it. With
     * inBackground the current tab stays selected and only its count changes, so a current tab
     * must already exist.
     */
    public BrowserTab newTab(boolean inBackground, boolean incognito) {
        final BrowserTab tab;
        if (SettingsStore.getSpeedupNav()) {
            tab = new HistoryTabManager(this, incognito, tabListener);
        } else {
            tab = new SingleTabManager(this, incognito, tabListener);
        }
        tab.deactivate();
        addView(tab, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabs.add(tab);
        listener.onTabAdded(tab);
        if (inBackground) {
            getCurrTab().setTabCount(tabs.size());
        } else {
            setCurrTab(tab.tabId);
        }
        return tab;
    }

    public void closeAllTabs() {
        for (BrowserTab tab : tabs) {
            tab.close();
            listener.onTabRemoved(tab);
        }
        tabs.clear();
        setCurrTab(null);
    }

    /**
     * closedIndex ends as the number of tabs before the match. If no id matches, it ends as the
     * list size and nothing is removed.
     */
    public void closeTab(String tabId) {
        BrowserTab closedTab = null;
        int closedIndex = 0;
        for (BrowserTab tab : tabs) {
            if (tab.tabId.equals(tabId)) {
                closedTab = tab;
                break;
            } else {
                closedIndex++;
            }
        }
        if (closedTab != null) {
            closedTab.close();
            tabs.remove(closedTab);
            listener.onTabRemoved(closedTab);
        }
        if (tabs.isEmpty()) {
            setCurrTab(null);
        } else if (tabId.equals(currTabId)) {
            // 关闭的是当前标签
            if (tabs.size() == closedIndex) {
                // The closed tab was last, so the new last tab is selected. Example: A,B,C with C
                // current at index 2; after removal the size is 2, which equals 2, so B becomes
                // current.
                setCurrTab(tabs.get(tabs.size() - 1).tabId);
            }
            if (tabs.size() > closedIndex) {
                // The closed tab had tabs after it, so the one that shifted into its index is
                // selected. Example: A,B,C with A current at index 0; after removal B sits at
                // index 0 and becomes current.
                setCurrTab(tabs.get(closedIndex).tabId);
            }
        } else {
            // Re-selecting the unchanged id updates the active tab's count and notifies the
            // listener after a background tab closes.
            setCurrTab(currTabId);
        }
    }

    public void enterFullscreen() {
        // Needs a current tab, and getContext must be an Activity because the window is reached
        // through it.
        getCurrTab().setToolbarVisible(false);
        // 隐藏导航栏
        View decorView = ((Activity) getContext()).getWindow().getDecorView();
        // Saved so exitFullscreen can put back exactly the flags that were in effect before.
        savedUiVisibility = decorView.getSystemUiVisibility();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Sticky immersive mode lets a swipe reveal the bars briefly without leaving this state.
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        fullscreen = true;
    }

    public void exitFullscreen() {
        getCurrTab().setToolbarVisible(true);
        View decorView = ((Activity) getContext()).getWindow().getDecorView();
        decorView.setSystemUiVisibility(savedUiVisibility);
        // Reset so that a later exit with no matching enter restores flags of 0.
        savedUiVisibility = 0;
        fullscreen = false;
    }

    /**
     * Must be called before any tab is created, because newTab passes tabListener to each tab and
     * several methods call listener without a null check.
     */
    public void init(FrameLayout fullscreenContainer, TabCallback browserListener) {
        this.fullscreenContainer = fullscreenContainer;
        this.listener = browserListener;
        tabListener = new BrowserTab.TabStateListener() {
            @Override
            public void onTabShown(BrowserTab tab) {
                browserListener.onTabShown(tab);
            }

            @Override
            public void onTabUpdated(BrowserTab tab) {
                browserListener.onTabUpdated(tab);
                // Counts tabs and pages that are not GONE across all tabs. The counts are only
                // logged.
                int visibleTabs = 0;
                int visiblePage = 0;
                for (BrowserTab t : tabs) {
                    if (t.getVisibility() != GONE) {
                        visibleTabs += 1;
                    }
                    for (BrowserPage page : t.pages) {
                        if (page.getVisibility() != GONE) {
                            visiblePage += 1;
                        }
                    }
                }
                Log.d("aa", "可见Tab=" + visibleTabs + ", 可见Page=" + visiblePage);
            }
        };
    }

    public void loadUrl(String url) {
        BrowserTab currTab = getCurrTab();
        if (currTab == null) {
            // With no current tab, a foreground non-incognito tab is created so the URL always has
            // somewhere to load.
            currTab = newTab(false, false);
        }
        currTab.loadUrl(url);
    }

    public void pauseAllTabs() {
        for (BrowserTab tab : tabs) {
            tab.pause();
        }
    }

    public void resumeCurrTab() {
        BrowserTab currTab = getCurrTab();
        if (currTab != null) {
            currTab.resumeCurrPage();
        }
    }

    /**
     * Passing null, or an id not in the list, deactivates every tab, and getCurrTab then returns
     * null. The listener is still told, with null. currTabId takes the given id even when no tab
     * matches.
     */
    public void setCurrTab(String tabId) {
        boolean empty = tabs.isEmpty();
        if (empty) {
            currTabId = null;
        } else {
            BrowserTab activeTab = null;
            for (BrowserTab t : tabs) {
                if (t.tabId.equals(tabId)) {
                    activeTab = t;
                } else {
                    t.deactivate();
                }
            }
            if (activeTab != null) {
                activeTab.activate();
            }
            currTabId = tabId;
        }
        BrowserTab activeTab = getCurrTab();
        if (activeTab != null) {
            activeTab.setTabCount(tabs.size());
        }
        listener.onCurrentTabChanged(activeTab);
    }

    public void selectTab(String tabId) {
        setCurrTab(tabId);
    }

    public void showTabSwitcher() {
        // Nothing to show without tabs.
        if (tabs.isEmpty()) {
            return;
        }
        TabIndicatorActivity.start(getContext(), new TabIndicatorActivity.TabCallback() {
            @Override
            public void onNewTab(boolean incognito) {
                // Tabs created from the switcher open in the foreground on the built-in home page.
                BrowserTab tab = newTab(false, incognito);
                tab.loadUrl("tincat://tab/home");
                if (incognito) {
                    Toast.makeText(getContext(), "new incognito tab created", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "new tab created", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCloseAll() {
                closeAllTabs();
            }

            /**
             * {
             *     "tabId":"",
             *     "title":"",
             *     "url":"",
             *     "icon":"",
             *     "isCurrent":true
             * }
             */
            @Override
            public JSONArray getTabs() {
                BrowserTab currTab = getCurrTab();
                JSONArray tabList = new JSONArray();
                for (BrowserTab tab : tabs) {
                    JSONObject info = new JSONObject();
                    info.put("tabId", tab.tabId);
                    info.put("title", tab.getTitle());
                    info.put("url", tab.getUrl());
                    info.put("icon", tab.getFavicon());
                    // An identity comparison marks the current tab, so every entry is false when
                    // no tab is current.
                    info.put("isCurrent", tab == currTab);
                    tabList.add(info);
                }
                return tabList;
            }

            @Override
            public String onCloseTab(String tabId) {
                // Returns the id of whichever tab closeTab made current, or null when the last tab
                // closed.
                closeTab(tabId);
                BrowserTab tab = getCurrTab();
                if (tab != null) {
                    return tab.tabId;
                } else {
                    return null;
                }
            }

            @Override
            public void onTabSelected(String tabId) {
                setCurrTab(tabId);
            }
        });
    }

    public interface TabCallback {
        default void onTabShown(BrowserTab tab) {
        }

        default void onTabUpdated(BrowserTab tab) {
        }

        default void onTabAdded(BrowserTab tab) {
        }

        default void onCurrentTabChanged(BrowserTab tab) {
        }

        default void onTabRemoved(BrowserTab tab) {
        }
    }

    /**
     * Linear scan by id. Returns null when currTabId is null or matches no tab.
     */
    public BrowserTab getCurrTab() {
        for (BrowserTab t : tabs) {
            if (t.tabId.equals(currTabId)) {
                return t;
            }
        }
        return null;
    }

    protected FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    public List<BrowserTab> getTabList() {
        // Returns the internal list itself, so changes made through it skip setCurrTab and all
        // listener calls.
        return tabs;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
