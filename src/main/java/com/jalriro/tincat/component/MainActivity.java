/*
 * Hosts the browser screen: it builds a phone layout or a tablet layout with a tab strip, restores
 * saved tabs, and routes incoming URLs to tabs. Launch intents (data URIs, shared text, a JSON
 * launch parameter) go through handleLaunchIntent from both init and onNewIntent. Push messages
 * and OpenEvent objects arrive through onEventAsync and are handled on the UI thread. Every tab
 * add, update and removal rewrites a URL snapshot in key-value storage, and init reads it back on
 * the next start. When the app lock is on, init and therefore the browser field wait until device
 * credentials are confirmed, so lifecycle methods check browser for null.
 */
package com.jalriro.tincat.component;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.DisplayUtil;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.PermissionUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.ThreadUtil;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tincat.TincatApplication;
import com.jalriro.tincat.activity.SettingCleanActivity;
import com.jalriro.tincat.browser.Browser;
import com.jalriro.tincat.browser.BrowserTab;

import java.io.Serializable;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import ui.ProVersion;
import app.ui.SocialActivity;

import res.ColorIds;
import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

import app.net.AdActions;
import app.base.BaseActivity;

import app.list.QuickAccessActivity;
import app.list.SettingsActivity;
import app.list.BookmarkFolderActivity;
import app.list.ReadLaterActivity;
import app.list.HistoryActivity;
import app.list.SendContentActivity;
import app.list.OfflinePagesActivity;
import app.list.DownloadActivity;

import app.browser.menu.BrowserDialogs;
import app.browser.menu.PushClient;
import app.browser.menu.AppBootstrap;
import app.browser.menu.ScriptStore;
import app.browser.menu.QrScanner;
import app.browser.menu.SettingsStore;

import app.base.ResultCallback;

public class MainActivity extends BaseActivity {

    private static final String tag = "MainActivity";
    /**
     * Set by whichever setup method runs; the phone layout asks it for a custom ad when the
     * browser reports no current tab.
     */
    private AdCustomView adView;
    protected Browser browser;
    /**
     * Only assigned by setupTabLayout, so it stays null in the phone layout, where
     * TabLayoutCallback is never installed.
     */
    private TabLayout tabLayout;

    /**
     * Carries a URL request through EventBus to handleEvent. When newTab is false the URL loads
     * into the current tab. The background flag is passed to newTab and also decides whether
     * postOpenEvent brings this activity forward.
     */
    public static class OpenEvent implements Serializable {
        public String url;
        public boolean newTab;
        public boolean background;
    }

    /**
     * Posts the event first. For a foreground request it then starts this activity with a null
     * launch parameter and finishes the caller, so handleLaunchIntent finds no URL of its own and
     * the event alone decides what loads. A background request leaves the caller on screen.
     */
    public static void postOpenEvent(Activity activity, String url, boolean newTab, boolean background) {
        OpenEvent openEvent = new OpenEvent();
        openEvent.url = url;
        openEvent.newTab = newTab;
        openEvent.background = background;
        EventBus.getDefault().post(openEvent);
        if (background) {
            return;
        }

        MainActivity.launchMainActivity(activity, null);
        activity.finish();
    }

    public static void launchMainActivity(Context activity, String extra) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(LaunchParam.Intent_Name, extra);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Push messages are JSON whose extral object names an action and its actionData. Any parse or
     * lookup failure lands in the catch below, and the event is dropped after a stack trace.
     */
    private void handleEvent(Object event) {
        try {
            if (event instanceof PushClient.PushMessage) {
                PushClient.PushMessage message = (PushClient.PushMessage) event;
                JSONObject jsonObject = JSON.parseObject(message.body);
                String action = jsonObject.getJSONObject("extral").getString("action");
                String data = jsonObject.getJSONObject("extral").getString("actionData");
                if ("/push/content".equals(action)) {
                    //推送内容
                    if (data.startsWith("http://") || data.startsWith("https://")) {
                        browser.loadUrl(data);
                    } else {
                        DeviceUtils.copyToClipboard(this, data);
                        Toast.makeText(this, "copy push content to Clipboard", Toast.LENGTH_SHORT).show();
                    }
                } else if ("/push/video".equals(action)) {
                    //推送视频
                    VideoPlayListItem item = new VideoPlayListItem();
                    // The video is played as a one-item playlist starting at index 0.
                    item.videoUri = data;
                    VideoPlayerActivity.start(this,
                            Collections.singletonList(item), 0,
                            null);
                }
            } else if (event instanceof OpenEvent) {
                MainActivity.OpenEvent openEvent = (MainActivity.OpenEvent) event;
                // A request that does not ask for a new tab reuses the current tab through
                // browser.loadUrl. Otherwise a tab is created with the event's background flag and
                // the same second flag as a plain new tab.
                if (!openEvent.newTab) {
                    browser.loadUrl(openEvent.url);
                } else {
                    BrowserTab browserTab = browser.newTab(openEvent.background, false);
                    browserTab.loadUrl(openEvent.url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the browser's tabs into the tablet tab strip. Each TabLayout.Tab carries its
     * BrowserTab as tag, which findTab compares by tab id, and every structural change also
     * rewrites the snapshot.
     */
    private class TabLayoutCallback implements Browser.TabCallback {
        @Override
        public void onTabShown(BrowserTab tab) {
            TabLayout.Tab tabItem = findTab(tab);

            if (tabItem != null) {
                TextView tv = tabItem.getCustomView().findViewById(ViewIds.title);
                tv.setText(tab.getTitle());
            }
        }

        @Override
        public void onTabUpdated(BrowserTab tab) {
            // An update reuses the title refresh of onTabShown and then saves, so the snapshot
            // picks up the tab's current URL.
            onTabShown(tab);
            saveTabSnapshot();
        }

        @Override
        public void onTabAdded(BrowserTab tab) {
            View customView = LayoutInflater.from(MainActivity.this).inflate(LayoutIds.activity_browser_title_panel, null);
            // The tab is stored on both the custom view and its close button, so each click
            // handler reads its tab id straight from the clicked view.
            customView.setTag(tab);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserTab browserTab = (BrowserTab) view.getTag();
                    browser.setCurrTab(browserTab.getTabId());
                }
            });

            TextView tv = customView.findViewById(ViewIds.title);
            tv.setText(tab.getTitle());

            View view = customView.findViewById(ViewIds.close);
            view.setTag(tab);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserTab browserTab = (BrowserTab) view.getTag();
                    browser.closeTab(browserTab.getTabId());
                }
            });

            // The strip entry's tag is the BrowserTab as well; findTab depends on it.
            tabLayout.addTab(tabLayout.newTab().setCustomView(customView).setTag(tab));
            saveTabSnapshot();
        }

        @Override
        public void onCurrentTabChanged(BrowserTab tab) {
            // A null current tab is ignored, leaving the previous selection in the strip.
            if (tab != null) {
                tabLayout.selectTab(findTab(tab));
            }
        }

        @Override
        public void onTabRemoved(BrowserTab tab) {
            tabLayout.removeTab(findTab(tab));
            saveTabSnapshot();
        }
    }

    /**
     * Scans the strip linearly and returns the first entry whose BrowserTab has the same id, or
     * null when none matches. StringUtils.equals keeps null ids from throwing.
     */
    private TabLayout.Tab findTab(BrowserTab tab) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (StringUtils.equals(((BrowserTab) tabLayout.getTabAt(i).getTag()).getTabId(), tab.getTabId())) {
                return tabLayout.getTabAt(i);
            }
        }
        return null;
    }

    /**
     * Phone layout with no tab strip. Its callback only keeps the snapshot current and shows a
     * custom ad when the browser reports no current tab.
     */
    private void setupBrowserLayout() {
        this.setContentView(LayoutIds.activity_main);

        adView = findViewTyped(ViewIds.ad_view, AdCustomView.class);

        browser = findViewTyped(ViewIds.browser, Browser.class);

        browser.init(findViewTyped(ViewIds.browser_container, FrameLayout.class), new Browser.TabCallback() {
            @Override
            public void onTabShown(BrowserTab browserTab) {
            }

            @Override
            public void onCurrentTabChanged(BrowserTab tab) {
                if (tab == null) {
                    adView.loadCustomAd();
                }
            }

            @Override
            public void onTabUpdated(BrowserTab tab) {
                saveTabSnapshot();
            }

            @Override
            public void onTabAdded(BrowserTab tab) {
                saveTabSnapshot();
            }

            @Override
            public void onTabRemoved(BrowserTab tab) {
                saveTabSnapshot();
            }
        });

        findViewNoCast(ViewIds.btn_menu).setOnClickListener(this::onMenuClick);
        findViewNoCast(ViewIds.btn_new_tab).setOnClickListener(this::onNewTabClick);
        // The background-tab button opens a home tab with the second newTab flag set, the same
        // call openIncognitoHomeTab makes.
        findViewNoCast(ViewIds.btn_new_background_tab).setOnClickListener(this::onNewIncognitoTabClick);
    }

    /**
     * Tablet layout: a status bar colour, a tab strip driven by TabLayoutCallback, and a home
     * button whose long press offers the two new-tab variants.
     */
    private void setupTabLayout() {
        this.setContentView(LayoutIds.activity_main_tabs);
        ActivityUtils.setStatusBarColor(this, ColorIds.status_bar);

        browser = findViewTyped(ViewIds.browser, Browser.class);

        adView = findViewTyped(ViewIds.ad_view, AdCustomView.class);

        tabLayout = findViewTyped(ViewIds.tab_layout, TabLayout.class);

        // The TabLayout's first child is the strip that holds the tab views. Middle dividers draw
        // a separator between neighbouring tabs, inset 10 dp at each end.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(ContextCompat.getDrawable(this, ColorIds.tab_divider));
        linearLayout.setDividerPadding(DisplayUtil.dpToPx(this, 10.0F));

        browser.init(findViewTyped(ViewIds.browser_container, FrameLayout.class), new MainActivity.TabLayoutCallback());

        findViewNoCast(ViewIds.btn_home).setOnClickListener(this::onHomeButtonClick);
        findViewNoCast(ViewIds.btn_home).setOnLongClickListener(this::onHomeButtonLongClick);
        findViewNoCast(ViewIds.btn_menu).setOnClickListener(this::showMainMenu);
    }

    private void onMenuClick(View v) {
        BrowserDialogs.showBrowserMenu(browser);
    }

    private void onNewTabClick(View v) {
        browser.newTab(false, false)
                .loadUrl("tincat://tab/home");
    }

    private void onNewIncognitoTabClick(View v) {
        browser.newTab(false, true)
                .loadUrl("tincat://tab/home");
    }

    private void onHomeButtonClick(View v) {
        browser.newTab(false, false)
                .loadUrl("tincat://tab/home");
    }

    private boolean onHomeButtonLongClick(View v) {
        DialogHelper.MenuBuilder menu = DialogHelper.createPopupMenu(this, v);
        menu.addItem(getString(StringIds.new_tab), () -> openHomeTab());
        menu.addItem(getString(StringIds.new_background_tab), () -> openIncognitoHomeTab());
        menu.show();
        return true;
    }

    /**
     * Order matters here. The layout creates browser, saved tabs are restored, the launch intent
     * is applied, and only then is a home tab added if nothing else produced a tab.
     */
    private void init() {
        if (SettingsStore.isTablet(this)) {
            setupTabLayout();
        } else {
            setupBrowserLayout();
        }

        //打开最后一次快照
        if (SettingsStore.getRestoreTabsOnStartup()) {
            try {
                // The snapshot is a JSON array of objects with a url field, as written by
                // saveTabSnapshot. A missing key reads as an empty array. A parse error stops the
                // restore but keeps the tabs already opened.
                JSONArray jsonArray = JSON.parseArray(KeyValueUtil.getString("Browser_Tabs_Snapshot", "[]"));
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    String url = json.getString("url");
                    if (StringUtils.isNotEmpty(url)) {
                        browser.newTab(false, false)
                                .loadUrl(url);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = getIntent();
        // This runs after the restore, so an OpenUrl launch loads into an existing current tab
        // when the restore produced one, instead of always creating a tab.
        handleLaunchIntent(intent);

        // Example: with restore disabled and a launch carrying no URL, the list is still empty
        // here, so one home tab is opened.
        if (browser.getTabList().isEmpty()) {
            browser.newTab(false, false)
                    .loadUrl("tincat://tab/home");
        }

        PermissionUtil.requestNotificationPermission(this, (granted) -> {
        });

        AppBootstrap.loadScripts(this);
    }

    private void openReadLater() {
        ReadLaterActivity.startActivity(this, result -> onReadLaterChosen(result));
    }

    private void onReadLaterChosen(String url) {
        browser.loadUrl(url);
    }

    private void openOfflinePages() {
        OfflinePagesActivity.startActivity(this, result -> onOfflinePageChosen(result));
    }

    private void onOfflinePageChosen(String url) {
        browser.loadUrl(url);
    }

    private void openHistory() {
        HistoryActivity.startActivity(this, result -> onHistoryChosen(result));
    }

    private void onHistoryChosen(String url) {
        browser.loadUrl(url);
    }

    private void openSocial() {
        SocialActivity.start(this);
    }

    private void openManual() {
        browser.loadUrl(ScriptStore.getManualUrl(this));
    }

    private void openSettings() {
        SettingsActivity.launch(this);
    }

    private void openHomeTab() {
        browser.newTab(false, false)
                .loadUrl("tincat://tab/home");
    }

    private void openIncognitoHomeTab() {
        browser.newTab(false, true)
                .loadUrl("tincat://tab/home");
    }

    private void showMainMenu(View view) {
        DialogHelper.MenuBuilder menu = DialogHelper.createPopupMenu(this, view);
        menu.addItem("Pro Version", this::openProVersion);
        menu.addItem(getString(StringIds.download), this::openDownloads);
        menu.addItem(getString(StringIds.quick_access), this::openQuickAccess);
        menu.addItem(getString(StringIds.bookmarks), this::openBookmarks);
        menu.addItem(getString(StringIds.send_content), this::openSendContent);

        menu.addItem(getString(StringIds.read_later), this::openReadLater);
        menu.addItem(getString(StringIds.offline_pages), this::openOfflinePages);
        menu.addItem(getString(StringIds.history), this::openHistory);
        menu.addItem(getString(StringIds.social), this::openSocial);
        menu.addItem(getString(StringIds.manual), this::openManual);
        menu.addItem(getString(StringIds.settings), this::openSettings);

        menu.show();
    }

    private void openProVersion() {
        ProVersion.open(this);
    }

    private void openDownloads() {
        DownloadActivity.start(this);
    }

    private void openQuickAccess() {
        QuickAccessActivity.start(this);
    }

    private void openBookmarks() {
        BookmarkFolderActivity.openFolder(this, 0L);
    }

    private void openSendContent() {
        SendContentActivity.launch(this, null);
    }

    /**
     * Rewrites the whole snapshot from the browser's tab list and skips tabs with an empty URL.
     * Tabs at A, blank and B store [{"url":"A"},{"url":"B"}], so blank tabs are not restored.
     */
    protected void saveTabSnapshot() {
        JSONArray jsonArray = new JSONArray();
        for (BrowserTab tab : browser.getTabList()) {
            String url = tab.getUrl();
            if (StringUtils.isNotEmpty(url)) {
                JSONObject json = new JSONObject();
                json.put("url", url);
                jsonArray.add(json);
            }
        }
        KeyValueUtil.put("Browser_Tabs_Snapshot", jsonArray.toJSONString());
    }

    /**
     * Collects a JSON launch parameter from three places, and each later source overrides the
     * earlier ones: the intent's data URI, shared EXTRA_TEXT, then the LaunchParam extra. For
     * example, an intent with a data URI that also carries a non-empty launch extra uses only the
     * extra.
     */
    protected void handleLaunchIntent(Intent intent) {
        //广播启动的
        String urlParam = null;
        Uri data = intent.getData();
        if (data != null) {
            urlParam = LaunchParam.getOpenUrl(data.toString(), true);
            Log.d(tag, "广播启动: " + urlParam);
            // One fixed data URI closes the activity immediately without handling anything else.
            if (data.toString().equals("http://browser.example/default")) {
                //直接退出
                finish();
                return;
            }
        }

        //分享跳转的
        String action = intent.getAction();
        // This action opens the download list and skips all URL handling.
        if ("DownloadContent".equals(action)) {
            DownloadActivity.start(this);
            return;
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (StringUtils.isNotEmpty(text)) {
            urlParam = LaunchParam.getOpenUrl(text, true);
            Log.d(tag, "分享启动: " + urlParam);
        }

        //其他跳转的
        String launchParam = intent.getStringExtra(LaunchParam.Intent_Name);
        if (StringUtils.isNotEmpty(launchParam)) {
            urlParam = launchParam;
        }

        if (!StringUtils.isEmpty(urlParam)) {
            // The chosen string is parsed as JSON into a LaunchParam. An empty action, or one the
            // switch does not match, does nothing.
            LaunchParam lpm = JSON.parseObject(urlParam, LaunchParam.class);
            if (!StringUtils.isEmpty(lpm.action)) {
                switch (lpm.action) {
                    case LaunchParam.Action_OpenUrl:
                        // Non-HTTP values are handed to SendContentActivity. HTTP URLs load in the
                        // current tab, or in a new tab if none is current. The browser null check
                        // matters because onNewIntent can arrive while the app lock is still
                        // keeping init from running.
                        if (StringUtils.isNotEmpty(lpm.url)) {
                            //链接
                            if (!TextUtil.isHttpUrl(lpm.url)) {
                                //不是远程地址
                                SendContentActivity.launch(this, lpm.url);
                            } else if (browser != null) {
                                //使用内置浏览器打开
                                BrowserTab tab = browser.getCurrTab();
                                if (tab == null) {
                                    tab = browser.newTab(false, false);
                                }
                                // Only URLs flagged as external have the tab's ad blocking set
                                // from the global setting.
                                if (lpm.urlExternal) {
                                    tab.setEnableAdBlock(AdActions.isAdBlockEnabled());
                                }
                                tab.loadUrl(lpm.url);
                            }
                        }
                        break;
                    case LaunchParam.Action_OpenShortCut:
                        if (!StringUtils.isEmpty(lpm.shortCutType)) {
                            // QR code is the only shortcut type acted on; any other type falls
                            // through to break.
                            if (LaunchParam.ShortCut_Type_QRCode.equals(lpm.shortCutType)) {
                                QrScanner.startScan(MainActivity.this, browser);
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application is initialised before super.onCreate, so it is ready before any
        // base-class setup runs.
        TincatApplication.getInstance(this).initialize();
        super.onCreate(savedInstanceState);
        // Below API level S, the compat splash screen is installed explicitly.
        if (DeviceUtils.getSdkInt() < Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(MainActivity.this);
        }
        // With the app lock on, only the locked layout is shown and init waits for unlock to
        // succeed, so browser stays null until then.
        if (SettingsStore.getAppLockEnable()) {
            this.setContentView(LayoutIds.activity_main_locked);
            unlock(null);
        } else {
            init();
        }
    }

    @Override
    public void onEventAsync(Object event) {
        // Events are moved to the UI thread because handleEvent touches views and tabs.
        ThreadUtil.runOnUi(this, () -> handleEvent(event));
    }

    /**
     * Not calling super also drops the framework's saved view state. Tabs come back only through
     * the snapshot that init reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the existing instance get the same launch handling as the first
        // start, but without the restore or a default home tab.
        handleLaunchIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null while the app lock is pending, as also checked in onResume and handleBack.
        if (browser != null) {
            // Every tab is paused, while onResume resumes only the current one.
            browser.pauseAllTabs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browser != null) {
            browser.resumeCurrTab();
            browser.setKeepScreenOn(SettingsStore.getKeepScreenOn());
        }
    }

    /**
     * Asks for the device credential through the keyguard. On success init builds the browser; on
     * failure a toast is shown and the locked layout remains. onCreate calls this with null, and
     * the view argument is not used.
     */
    public void unlock(View view) {
        this.launchForResult(new ResultCallback<Object>() {

            @Override
            public Intent createIntent(Context context) {
                KeyguardManager keyguardManager = (KeyguardManager) MainActivity.this.getSystemService(Context.KEYGUARD_SERVICE);
                return keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            }

            @Override
            public Object parseResult(int code, Intent data) {
                // Only the ok flag given to onActivityResult is used, so nothing is parsed from
                // the returned intent.
                return null;
            }

            @Override
            public void onActivityResult(boolean ok, Object data) {
                if (!ok) {
                    Toast.makeText(MainActivity.this, "unlock failed", Toast.LENGTH_SHORT).show();
                    return;
                }

                init();
            }
        });
    }

    @Override
    public void handleBack() {
        if (browser == null) {
            return;
        }
        if (browser.isFullscreen()) {
            browser.exitFullscreen();
            return;
        }
        BrowserTab browserTab = browser.getCurrTab();
        if (browserTab != null) {
            browserTab.goBack();
            return;
        }

        // Without exit confirmation the activity just finishes, and no data is cleared.
        if (!SettingsStore.getExitConfirm()) {
            finish();
            return;
        }

        Dialog dialog = DialogHelper.createDialog(this, LayoutIds.dialog_exit_clean);
        DialogHelper.showDialog(dialog);
        View dialogView = dialog.getWindow().getDecorView().getRootView();
        CheckBox cbClean_history = dialogView.findViewById(ViewIds.cb_clean_history);
        CheckBox cbClean_search = dialogView.findViewById(ViewIds.cb_clean_search);
        CheckBox cbClean_cookie = dialogView.findViewById(ViewIds.cb_clean_cookie);
        CheckBox cbClean_formdata = dialogView.findViewById(ViewIds.cb_clean_formdata);
        CheckBox cbClean_localstorage = dialogView.findViewById(ViewIds.cb_clean_localstorage);
        CheckBox cbClean_cache = dialogView.findViewById(ViewIds.cb_clean_cache);

        // The last choices are stored as JSON under ExitCleanSetting. A missing or unreadable
        // value falls back to a default CleanSetting.
        String str = KeyValueUtil.getString("ExitCleanSetting", null);
        SettingCleanActivity.CleanSetting cleanSetting;
        try {
            cleanSetting = JSON.parseObject(str, SettingCleanActivity.CleanSetting.class);
            if (cleanSetting == null) {
                cleanSetting = new SettingCleanActivity.CleanSetting();
            }
        } catch (Exception e) {
            cleanSetting = new SettingCleanActivity.CleanSetting();
        }
        // A separate variable is needed because cleanSetting is assigned in several branches, so
        // the lambdas below cannot capture it.
        SettingCleanActivity.CleanSetting finalCleanSetting = cleanSetting;
        cbClean_history.setChecked(finalCleanSetting.cleanHistory);
        cbClean_search.setChecked(finalCleanSetting.cleanSearch);
        cbClean_cookie.setChecked(finalCleanSetting.cleanCookie);
        cbClean_formdata.setChecked(finalCleanSetting.cleanFormdata);
        cbClean_localstorage.setChecked(finalCleanSetting.cleanLocalstorage);
        cbClean_cache.setChecked(finalCleanSetting.cleanCache);

        // Cancel only closes the dialog; the activity stays open and the saved choices are
        // untouched.
        dialogView.findViewById(ViewIds.btn_cancel).setOnClickListener((v) -> {
            DialogHelper.dismissDialog(dialog);
        });

        // OK saves the ticked boxes as the new defaults, clears the selected data, then finishes
        // the activity.
        dialogView.findViewById(ViewIds.btn_ok).setOnClickListener((v) -> {
            DialogHelper.dismissDialog(dialog);

            finalCleanSetting.cleanHistory = cbClean_history.isChecked();
            finalCleanSetting.cleanSearch = cbClean_search.isChecked();
            finalCleanSetting.cleanCookie = cbClean_cookie.isChecked();
            finalCleanSetting.cleanFormdata = cbClean_formdata.isChecked();
            finalCleanSetting.cleanLocalstorage = cbClean_localstorage.isChecked();
            finalCleanSetting.cleanCache = cbClean_cache.isChecked();

            KeyValueUtil.put("ExitCleanSetting", JSON.toJSONString(finalCleanSetting));
            SettingCleanActivity.clearBrowsingData(MainActivity.this, finalCleanSetting);

            finish();
        });

    }
}
