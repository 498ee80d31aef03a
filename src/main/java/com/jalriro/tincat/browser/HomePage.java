/*
 * Renders the tab's start screen from a layout instead of a web page. The constructor inflates it,
 * binds its buttons to handlers that open dialogs, lists and activities, and calls getData to fill
 * in the avatar, search engine icon, incognito icon, tab count and quick access grid. getData runs
 * again on resume and after each edit made from this page, so changes show at once. The page has
 * no WebView and no history: it reports the fixed home URL, and its load, back, forward and pause
 * methods do nothing.
 */
package com.jalriro.tincat.browser;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.tincat.entity.QuickAccess;
import com.jalriro.tincat.entity.SearchEngine;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ui.ProVersion;

import res.Defaults;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.list.BookmarkFolderActivity;
import app.list.DownloadActivity;
import app.list.HistoryActivity;
import app.list.QuickAccessActivity;
import app.list.SendContentActivity;

import app.net.AuthManager;

import app.browser.menu.AppBootstrap;
import app.browser.menu.QrScanner;
import app.browser.menu.ScriptStore;
import app.browser.menu.SettingsStore;
import menu.TabsDialog;

import app.miniapp.AppListActivity;

import adapter.ViewHolder;

public class HomePage extends BrowserPage {

    private ImageView avatarView;
    private ImageView modeIcon;
    private ImageView searchEngineIcon;
    private TextView tabCountText;
    private GridLayout quickAccessGrid;
    /**
     * Holds the MD5 of the quick access list serialized as JSON at the last rebuild. getData
     * rebuilds the grid only when the new hash differs, so a resume with unchanged data keeps the
     * existing cells.
     */
    private String lastQuickAccessJson;

    public HomePage(BrowserTab parentTab) {
        super(parentTab);

        LayoutInflater inflater = LayoutInflater.from(parentTab.getContext());
        View view = inflater.inflate(LayoutIds.popup_home, null);
        addView(view, -1, -1);

        // On tablets the bookmark folder and list sections of the layout are hidden.
        if (SettingsStore.isTablet(getContext())) {
            view.findViewById(ViewIds.bookmark_folders).setVisibility(GONE);
            view.findViewById(ViewIds.list_group).setVisibility(GONE);
        }

        avatarView = view.findViewById(ViewIds.avatar);
        modeIcon = view.findViewById(ViewIds.mode_icon);
        searchEngineIcon = view.findViewById(ViewIds.search_engine_icon);
        tabCountText = view.findViewById(ViewIds.tab_count);
        quickAccessGrid = view.findViewById(ViewIds.quick_access_grid);

        view.findViewById(ViewIds.avatar).setOnClickListener(this::onAvatarClick);
        view.findViewById(ViewIds.close_tabs).setOnClickListener(v -> TabsDialog.show(parentTab.getBrowser()));
        view.findViewById(ViewIds.feedback).setOnClickListener(this::onFeedbackClick);
        view.findViewById(ViewIds.mini_app).setOnClickListener(this::onMiniAppsClick);
        view.findViewById(ViewIds.tab_switcher).setOnClickListener(this::onTabSwitcherClick);
        view.findViewById(ViewIds.add_quick_access).setOnClickListener(this::onQuickAccessListClick);
        view.findViewById(ViewIds.clear_cache).setOnClickListener(this::onBookmarksClick);
        view.findViewById(ViewIds.settings_btn).setOnClickListener(this::onDownloadsClick);
        view.findViewById(ViewIds.search_engine_icon).setOnClickListener(this::onSearchEngineClick);
        view.findViewById(ViewIds.history_btn).setOnClickListener(v -> onHistoryClick(parentTab, v));
        view.findViewById(ViewIds.bookmarks_btn).setOnClickListener(this::onScanClick);
        view.findViewById(ViewIds.fav_folder_all).setOnClickListener(v -> ProVersion.open(host));
        view.findViewById(ViewIds.menu_btn).setOnClickListener(this::onManualClick);

        // getData uses the view fields above, so it must come after the findViewById calls.
        getData();

        // Nothing loads in the background, so the listener is told at once that loading is over
        // and the page is ready.
        pageListener.onLoadingChanged(this, false);
        pageListener.onPageReady(this);
    }

    private boolean onQuickAccessLongClick(View v) {
        // The tag is the QuickAccess entry that getData set on each grid cell.
        final QuickAccess item = (QuickAccess) v.getTag();
        final String url = item.url;

        // The menu is built from string resource ids so that the chosen index maps back to an id.
        // Entries can be added, removed or reordered here without changing
        // onQuickAccessMenuSelected.
        final List<Integer> ops = new LinkedList<>();
        ops.add(StringIds.open_in_new_tab);
        ops.add(StringIds.open_in_background);
        ops.add(StringIds.edit_title);
        ops.add(StringIds.edit_url);
        ops.add(StringIds.delete_quick_access);

        final List<String> opList = new LinkedList<>();
        for (final Integer string : ops) {
            opList.add(getContext().getString(string));
        }

        DialogHelper.showList(host, null, opList.toArray(new String[ops.size()]),
                (index) -> onQuickAccessMenuSelected(ops, url, item, index)
        );

        // Returning true consumes the long press, so the cell's click handler does not also open
        // the URL.
        return true;
    }


    private void onQuickAccessMenuSelected(List<Integer> ops, String url, QuickAccess quickAccess, Integer index) {
        // The dialog index matches the position in ops because opList was built from ops in the
        // same order.
        final int op = ops.get(index);

        if (op == StringIds.open_in_new_tab) {
            // Both open options create a tab in this tab's incognito mode; the first argument is
            // false here and true for the background option.
            browser.newTab(false, tab.isIncognito()).loadUrl(url);
            Toast.makeText(getContext(), "new tab created", Toast.LENGTH_SHORT).show();
        } else if (op == StringIds.open_in_background) {
            browser.newTab(true, tab.isIncognito()).loadUrl(url);
            Toast.makeText(getContext(), "new tab created in background", Toast.LENGTH_SHORT).show();
        } else if (op == StringIds.edit_title) {
            DialogHelper.showInput(host, "title", quickAccess.title, new RenameCallback(this, quickAccess));
        } else if (op == StringIds.edit_url) {
            DialogHelper.showInput(host, "url", url, new UpdateUrlCallback(this, quickAccess));
        } else if (op == StringIds.delete_quick_access) {
            // After the delete, getData sees a different list hash and rebuilds the grid.
            QuickAccess.deleteQuickAccess(quickAccess.getId());
            getData();
        }
    }

    private void onQuickAccessClick(View v) {
        final QuickAccess item = (QuickAccess) v.getTag();
        tab.loadUrl(item.url);
    }

    private void showMoreQuickAccess(List<QuickAccess> quickAccessList, View source) {
        final DialogHelper.MenuBuilder menu = DialogHelper.createPopupMenu(host, source);

        // Starts at index 9, just past the nine entries the grid shows; with twelve entries the
        // menu lists entries 9, 10 and 11.
        for (int i = 9; i < quickAccessList.size(); i++) {
            final QuickAccess item = quickAccessList.get(i);
            menu.addItem(item.title, () -> openQuickAccess(item));
        }
        menu.show();
    }

    private void openQuickAccess(final QuickAccess item) {
        tab.loadUrl(item.url);
    }

    private void onAvatarClick(View v) {
        AppBootstrap.startSession(host);
    }

    private void onHistoryClick(BrowserTab parentTab, View v) {
        // parentTab::loadUrl is passed as the callback, so an entry picked in the history list
        // opens in this tab.
        HistoryActivity.startActivity(host, parentTab::loadUrl);
    }

    private void onScanClick(View v) {
        QrScanner.startScan(host, browser);
    }

    private void onManualClick(View v) {
        browser.loadUrl(ScriptStore.getManualUrl(host));
    }

    private void onFeedbackClick(View v) {
        SendContentActivity.launch(getContext(), DeviceUtils.getDeviceInfo(getContext()));
    }

    private void onMiniAppsClick(View v) {
        AppListActivity.launch(getContext());
    }

    private void onTabSwitcherClick(View v) {
        browser.showTabSwitcher();
    }

    private void onQuickAccessListClick(View v) {
        QuickAccessActivity.start(getContext());
    }

    private void onBookmarksClick(View v) {
        BookmarkFolderActivity.openFolder(host, 0L);
    }

    private void onDownloadsClick(View v) {
        DownloadActivity.start(host);
    }

    private void onSearchEngineClick(final View v) {
        final List<SearchEngine> engines = SearchEngine.getList();
        final String[] engineNames = new String[engines.size()];
        for (int i = 0; i < engineNames.length; i++) {
            engineNames[i] = engines.get(i).title;
        }

        // The cast requires the page's context to be an Activity. The picked index maps into
        // engines because engineNames was filled in the same order.
        DialogHelper.showList((Activity) getContext(), getContext().getString(StringIds.select_search_engine), engineNames,
                (index) -> onSearchEngineSelected(engines, index));
    }

    private void onSearchEngineSelected(List<SearchEngine> engines, Integer index) {
        SearchEngine.setCurrent(engines.get(index).getId());
        getData();
    }

    private void getData() {
        final UserInfo user = AuthManager.getUser();

        // The default avatar is set first, so it shows while Glide loads the photo and remains
        // when there is no user or no photo URL.
        avatarView.setImageResource(Defaults.default_avatar);
        if (user != null && StringUtils.isNotEmpty(user.photoUrl)) {
            // Glide is given the application context, and the photo cross-fades in over 200
            // milliseconds.
            Glide.with(getContext().getApplicationContext()).load(user.photoUrl)
                    .transition(new DrawableTransitionOptions().crossFade(200))
                    .into(avatarView)
            ;
        }

        searchEngineIcon.setImageResource(SearchEngine.getCurrent().getIconRes());

        modeIcon.setImageResource(tab.isIncognito() ? Defaults.ic_incognito : Defaults.ic_normal);
        // Concatenating with an empty string turns the count into text, so setText does not treat
        // the number as a resource id.
        tabCountText.setText(browser.getTabList().size() + "");

        final List<QuickAccess> quickAccessList = QuickAccess.getQuickAccessList();
        // Any change to an entry's fields, to the order or to the count changes this hash, and
        // that triggers a rebuild below.
        final String quickAccessJson = TextUtil.md5(JSON.toJSONString(quickAccessList));

        if (!StringUtils.equals(quickAccessJson, lastQuickAccessJson)) {
            lastQuickAccessJson = quickAccessJson;

            quickAccessGrid.removeAllViews();
            int count = 0;

            for (final QuickAccess item : quickAccessList) {
                // Each entry is copied into a JSONObject, so the ViewHolder can be given a default
                // icon without changing the QuickAccess itself.
                JSONObject data = JSON.parseObject(JSON.toJSONString(item));

                if (StringUtils.isEmpty(item.icon)) {
                    data.put("icon", Defaults.ic_quick_access);
                }

                final ViewHolder vh = new ViewHolder(getContext(), LayoutIds.adapter_quickaccess, data);
                final View view = vh.getView();
                // The tag carries the entry to onQuickAccessClick and onQuickAccessLongClick.
                view.setTag(item);
                view.setOnLongClickListener(this::onQuickAccessLongClick);
                view.setOnClickListener(this::onQuickAccessClick);

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // count % columnCount wraps cells into rows, and the weight of 1 shares spare
                // width evenly among the columns.
                lp.columnSpec = GridLayout.spec(count % quickAccessGrid.getColumnCount(), 1f);

                quickAccessGrid.addView(view, lp);

                count++;
                // The grid holds at most nine entries; any beyond that are reached through the
                // more button.
                if (count >= 9) {
                    break;
                }
            }

            if (count >= 9) {
                // With exactly nine entries nothing is hidden, so the method returns here,
                // skipping both the more button and the placeholder loop.
                if (quickAccessList.size() <= 9) {
                    return;
                }

                View moreBtn = LayoutInflater.from(getContext()).inflate(LayoutIds.adapter_quickaccess_more, null);
                moreBtn.setOnClickListener(v -> showMoreQuickAccess(quickAccessList, v));

                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // The button goes in column index 4. If the grid had five columns, for example,
                // the nine entries would fill columns 0–4 and then 0–3, leaving column 4 of the
                // second row for the button.
                lp.columnSpec = GridLayout.spec(4, 1f);

                quickAccessGrid.addView(moreBtn, lp);
            }

            // 行未填满, 塞一个占位格子进去
            while (quickAccessGrid.getChildCount() < quickAccessGrid.getColumnCount()) {
                // The loop runs only while the grid holds fewer cells than one row, so only a
                // short first row is padded: two entries with four columns get empty cells in
                // columns 2 and 3.
                ViewHolder holder = new ViewHolder(getContext(), LayoutIds.adapter_quickaccess_empty, new JSONObject());
                View emptyView = holder.getView();
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.columnSpec = GridLayout.spec(quickAccessGrid.getChildCount() % quickAccessGrid.getColumnCount(), 1f);
                quickAccessGrid.addView(emptyView, lp);
            }
        }
    }

    @Override
    public boolean canGoBack() {
        // Because this returns false, HistoryTabManager pops this page on back instead of calling
        // its goBack.
        return false;
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public void goBack() {

    }

    @Override
    public void goForward() {

    }

    @Override
    public Object getFavicon() {
        return Defaults.ic_home;
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    /**
     * This is the same string the tab managers test for to create a HomePage, and goForward
     * compares it against URL history.
     */
    @Override
    public String getUrl() {
        return "tincat://tab/home";
    }

    @Override
    public CommonWebView getWebView() {
        return null;
    }

    /**
     * Ignored: the managers pass URLs through loadUrl, and this page loads nothing.
     */
    @Override
    public void loadUrl(String url, Map<String, String> headers) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Refreshing on resume picks up changes made while the page was hidden, such as a login,
        // another search engine, the tab count or quick access edits made elsewhere.
        getData();
        pageListener.onPageResumed(this);
    }

    @Override
    public void reload() {

    }

    /**
     * Keeps the page and entry for the title dialog. On confirm it stores the new title and
     * refreshes the page; on cancel it does nothing.
     */
    static class RenameCallback extends DialogHelper.InputCallback {
        final QuickAccess quickAccess;
        final HomePage homePage;

        RenameCallback(HomePage homePage, QuickAccess quickAccess) {
            this.quickAccess = quickAccess;
            this.homePage = homePage;
        }

        @Override
        public void onResult(boolean ok, String newData) {
            if (ok) {
                QuickAccess.rename(quickAccess.getId(), newData);
                homePage.getData();
            }
        }
    }

    /**
     * Works like RenameCallback but stores the entry's new URL.
     */
    static class UpdateUrlCallback extends DialogHelper.InputCallback {
        final QuickAccess quickAccess;
        final HomePage homePage;

        UpdateUrlCallback(HomePage homePage, QuickAccess quickAccess) {
            this.quickAccess = quickAccess;
            this.homePage = homePage;
        }

        @Override
        public void onResult(boolean ok, String newData) {
            if (ok) {
                QuickAccess.updateUrl(quickAccess.getId(), newData);
                homePage.getData();
            }
        }
    }
}
