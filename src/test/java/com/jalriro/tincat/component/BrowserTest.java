/*
 * Drives the browser end to end under Robolectric the way a user would, checking tabs, bookmarks,
 * history, settings, blocking, scripts, push and media extraction through the real activity. Most
 * tests launch MainActivity through start, which runs the whole setup lifecycle and then settle,
 * so one second of main-looper time passes before any view is checked. Tests reach the Browser
 * view by id and read what a tab asked its WebView to load from the Robolectric shadow. Fake
 * WebResourceRequests are fed straight into the WebViewClient, and onPageFinished is called by
 * hand, because no real page ever loads. Data such as settings, bookmarks, history and rules is
 * stored before start so the activity sees it at launch, and tests that start a local
 * backend.Backend stop it in finally.
 */
package com.jalriro.tincat.component;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.TincatApplication;
import com.jalriro.tincat.browser.Browser;
import com.jalriro.tincat.browser.BrowserTab;
import com.jalriro.tincat.browser.HomePage;
import com.jalriro.tincat.entity.Bookmark;
import com.jalriro.tincat.entity.History;
import com.jalriro.tincat.entity.QuickAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.R;
import app.browser.menu.SettingsStore;
import app.extract.SearchActivity;
import app.list.BookmarkFolderActivity;

/** The browser as a user drives it, started the way Android starts it (TincatApplication from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * setup() runs create, start, resume and the matching platform calls in order; a null intent
     * starts on the home page, and a VIEW intent starts on its URL. settle then lets animations
     * posted during setup run to their end.
     */
    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    /** Lets page animations run to their end. */
    private static void settle() {
        // idleFor moves the paused main looper's clock forward one second and runs every task
        // whose delay falls within that window; anything posted with a longer delay is still
        // pending afterward.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static Browser browser(MainActivity main) {
        // Found by id, so this returns null if the layout lacks the view; callers dereference the
        // result directly.
        return main.findViewById(R.id.browser);
    }

    private static String loaded(BrowserTab tab) {
        // The shadow records the last URL passed to loadUrl on the current page's WebView, so this
        // checks what the browser asked for, not what a network returned.
        return shadowOf(tab.getCurrPage().getWebView()).getLastLoadedUrl();
    }

    private static Intent view(String url) {
        // Built like the intent another app sends to open a link, so the activity starts on this
        // URL instead of the home page.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void appStartsOnTheHomePage() throws Exception {
        // Confirms the runner built the application class named in the manifest, so its startup
        // work ran before the activity was created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TincatApplication);
        // The local backend answers the config request the app makes at launch; finally stops it
        // even when an assertion fails.
        backend.Backend server = new backend.Backend();
        server.start();
        try {
            MainActivity main = start(null);
            assertFalse(main.isFinishing());
            assertEquals(1, browser(main).getTabList().size());
            assertTrue(browser(main).getCurrTab().getCurrPage() instanceof HomePage);
            // signed out, the config fetch's bookmark sync asks for no sign-in
            await(() -> {
                settle();
                // The config fetch counts as done once its result is stored under Global_Config;
                // settle on each poll runs the main-thread callbacks that store it.
                return KeyValueUtil.getString("Global_Config", null) != null;
            });
            // Twenty rounds of a 50 ms sleep plus one second of looper time give the follow-up
            // bookmark sync time to answer and post a dialog, so the null check below means no
            // dialog came, not that none came yet.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                settle();
            }
            assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void localPageLoadsFromTheAddressScreen() {
        MainActivity main = start(view("https://first.example/"));
        BrowserTab tab = browser(main).getCurrTab();
        assertEquals("https://first.example/", loaded(tab));

        // Tapping the title opens SearchActivity; typing a file URL and pressing GO sets that
        // activity's result.
        tab.findViewById(R.id.title).performClick();
        SearchActivity search = started(main, SearchActivity.class);
        EditText input = search.findViewById(R.id.searchInput);
        input.setText("file:///android_asset/config.json");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Robolectric does not carry a result between activities by itself, so the search
        // activity's result code and intent are handed to MainActivity by hand, as Android would
        // on finish.
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        settle();
        assertEquals("file:///android_asset/config.json", loaded(tab));
    }

    @Test
    public void tabsOpenSwitchAndClose() {
        MainActivity main = start(null);
        Browser browser = browser(main);
        // The home tab plus two clicks gives three tabs, and the assertions show the tab left
        // current is incognito.
        main.findViewById(R.id.btn_new_tab).performClick();
        main.findViewById(R.id.btn_new_background_tab).performClick();
        assertEquals(3, browser.getTabList().size());
        BrowserTab incognito = browser.getCurrTab();
        assertTrue(incognito.isIncognito());

        BrowserTab first = browser.getTabList().get(0);
        browser.showTabSwitcher();
        TabIndicatorActivity switcher = started(main, TabIndicatorActivity.class);
        JRecyclerView list = switcher.findViewById(R.id.recycler_view);
        // Switcher rows follow getTabList order: row 0 selects the first tab, and the close button
        // on row 2 removes the incognito tab.
        row(list, 0).performClick();
        // Lets the selection posted by the switcher reach the Browser before the current tab is
        // compared.
        idle();
        assertSame(first, browser.getCurrTab());

        browser.showTabSwitcher();
        switcher = started(main, TabIndicatorActivity.class);
        list = switcher.findViewById(R.id.recycler_view);
        row(list, 2).findViewById(R.id.list_item_close).performClick();
        idle();
        assertEquals(2, browser.getTabList().size());
        assertFalse(browser.getTabList().contains(incognito));
    }

    @Test
    public void quickAccessEntryOpens() {
        // Stored before launch so the home page builds its grid with this entry as child 0;
        // clicking it loads the entry's URL in the same tab.
        QuickAccess.addQuickAccess("News", "https://news.example/", null);
        MainActivity main = start(null);
        BrowserTab tab = browser(main).getCurrTab();
        GridLayout grid = tab.findViewById(R.id.quick_access_grid);
        grid.getChildAt(0).performClick();
        settle();
        assertEquals("https://news.example/", loaded(tab));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes bitmaps for real
    public void bookmarkPinnedToTheHomeScreenAndOpenedInTheBrowser() {
        // NATIVE graphics mode lets the shortcut icon bitmap really be drawn. The last argument 0
        // matches the folder passed to openFolder below, where this bookmark shows as row 0.
        Bookmark.addBookmark("Docs", "https://docs.example/", null, 0);
        MainActivity main = start(null);
        BookmarkFolderActivity.openFolder(main, 0L);
        BookmarkFolderActivity folder = started(main, BookmarkFolderActivity.class);
        JRecyclerView list = folder.findViewById(R.id.list);
        // no favicon: the shortcut gets a first-letter icon
        row(list, 0).findViewById(R.id.moreButton).performClick();
        pickMenuItem("Add to home screen");
        // One pinned shortcut in the platform ShortcutManager proves the menu entry went through
        // to the system.
        assertEquals(1, main.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
        // Tapping the row itself opens the bookmark in the browser and finishes the folder screen,
        // both checked below.
        row(list, 0).performClick();
        settle();
        assertTrue(folder.isFinishing());
        assertEquals("https://docs.example/", loaded(browser(main).getCurrTab()));
    }

    @Test
    public void exitCleanClearsHistory() {
        // Exit confirmation is on so the second back press shows the clear dialog; the history
        // entry is stored first so clearing has something to remove.
        SettingsStore.setExitConfirm(true);
        History.addHistory("Cats", "https://pets.example/cats");
        MainActivity main = start(null);
        // back closes the home tab first, then asks what to clear
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_clean_history)).setChecked(true);
        dialog.findViewById(R.id.btn_ok).performClick();
        // Lets the clear work and the finish that OK triggers run before the checks.
        idle();
        assertTrue(main.isFinishing());
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void restoredTabsSnapshotReopensTheTabs() {
        // With restore on, the tabs open when the first activity closes come back on the next
        // launch.
        SettingsStore.setRestoreTabsOnStartup(true);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, view("https://a.example/")).setup();
        idle();
        // The first tab comes from the a.example intent; newTab(false, false) adds a second one
        // whose b.example URL must survive the restart.
        browser(first.get()).newTab(false, false).loadUrl("https://b.example/");
        settle();
        // The full close sequence runs the same lifecycle calls a real exit would, before a second
        // activity is built.
        first.pause().stop().destroy();

        // Started with no intent, so both tabs seen here can only come from the saved tabs, and
        // tab 1 must report b.example.
        MainActivity again = start(null);
        Browser browser = browser(again);
        assertEquals(2, browser.getTabList().size());
        assertEquals("https://b.example/", loaded(browser.getTabList().get(1)));
    }

    /**
     * Only the URL and the main-frame flag vary; method GET, no redirect, a user gesture and a new
     * empty header map on each call are fixed.
     */
    private static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void tabMenuAddsABookmarkSwitchesDesktopModeFindsInPageAndTranslates() {
        MainActivity main = start(view("https://news.example/"));
        BrowserTab tab = browser(main).getCurrTab();
        // The add button shows a list dialog; item 1 leads to BookmarkEditActivity, and tapping
        // its first row is what leaves the bookmark in list 0.
        tab.findViewById(R.id.add).performClick();
        androidx.appcompat.app.AlertDialog add = dialog();
        // performItemClick takes the row view, position 1 and id 1, matching a user tap on the
        // second entry.
        add.getListView().performItemClick(add.getListView().getChildAt(1), 1, 1);
        idle();
        app.list.BookmarkEditActivity edit = started(main, app.list.BookmarkEditActivity.class);
        tap(edit.findViewById(R.id.list_view), 0);
        assertEquals("https://news.example/", Bookmark.getBookmarkList(0).get(0).url);

        tab.findViewById(R.id.more).performClick();
        settle();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Desktop mode is both stored in SettingsStore and applied at once to the current WebView,
        // whose user agent then carries the X11 desktop marker.
        menu.findViewById(R.id.desktopModeButton).performClick();
        settle();
        assertTrue(SettingsStore.getDesktopMode());
        assertTrue(tab.getCurrPage().getWebView().getSettings().getUserAgentString().contains("X11"));

        tab.findViewById(R.id.more).performClick();
        settle();
        menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.viewpager.widget.ViewPager) menu.findViewById(R.id.menuPager)).setCurrentItem(2);
        settle();
        menu.findViewById(R.id.bottomBarButton).performClick();
        settle();
        EditText find = tab.findViewById(R.id.findInput);
        assertNotNull(find);

        tab.loadUrl("https://news.example/story?id=5&p=2");
        settle();
        tab.findViewById(R.id.more).performClick();
        settle();
        menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.viewpager.widget.ViewPager) menu.findViewById(R.id.menuPager)).setCurrentItem(1);
        settle();
        menu.findViewById(R.id.translateButton).performClick();
        // The actual loaded URL is the failure message, so a wrong encoding is shown when the
        // check fails.
        assertTrue(loaded(tab), loaded(tab).contains("?u=https%3A%2F%2Fnews.example%2Fstory%3Fid%3D5%26p%3D2&langpair="));
    }

    @Test
    public void adBlockRuleBlocksARequest() {
        // Blocking is enabled and the ads.example/ rule added before launch, so the WebView client
        // built at start already has them.
        SettingsStore.setAdBlockEnable(true);
        com.jalriro.tincat.entity.AdblockRule.addUserRule(RuntimeEnvironment.getApplication(), "ads.example/", null, null);
        MainActivity main = start(view("https://news.example/"));
        CommonWebView webView = browser(main).getCurrTab().getCurrPage().getWebView();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // A non-null response means the request was blocked, since the banner matches the rule;
        // null for the cdn script lets the WebView load it normally.
        assertNotNull(client.shouldInterceptRequest(webView, request("https://ads.example/banner.js", false)));
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.example/app.js", false)));
        // The request monitor files each intercepted request under a kind: the blocked banner
        // under Block and the allowed script under JS.
        assertEquals(1, webView.getRequestMonitor().getRequestMap().get("Block").size());
        assertEquals("https://cdn.example/app.js", webView.getRequestMonitor().getRequestMap().get("JS").get(0).url);
    }

    @Test
    public void domBlockHidesAnElement() throws Exception {
        // Writes tincat.js into the app's private files directory before launch, then the block
        // rule for #banner on news.example.
        java.nio.file.Files.writeString(RuntimeEnvironment.getApplication().getFileStreamPath("tincat.js").toPath(), "/* page script */");
        com.jalriro.tincat.entity.DomBlock.addDomBlock("news.example", "#banner");
        MainActivity main = start(view("https://news.example/"));
        CommonWebView webView = browser(main).getCurrTab().getCurrPage().getWebView();
        // Called by hand because no page really finishes loading; the last evaluated script must
        // carry a CSS rule hiding #banner.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://news.example/");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("#banner{display:none !important}"));
    }

    @Test
    public void userScriptRunsOnTheSiteItsWildcardNames() throws Exception {
        java.nio.file.Files.writeString(RuntimeEnvironment.getApplication().getFileStreamPath("tincat.js").toPath(), "/* page script */");
        com.jalriro.tincat.entity.Script script = new com.jalriro.tincat.entity.Script();
        // The trailing * lets the site pattern match story?id=5; enable = 1 turns the script on.
        script.site = "https://news.example/story?id=*";
        script.script = "/* story script */".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        script.enable = 1;
        com.jalriro.tincat.entity.Script.save(script);
        MainActivity main = start(view("https://news.example/story?id=5"));
        CommonWebView webView = browser(main).getCurrTab().getCurrPage().getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://news.example/story?id=5");
        // The stored script body alone must be the last JavaScript evaluated once the page
        // finishes.
        assertEquals("/* story script */", shadowOf(webView).getLastEvaluatedJavascript());
        // Deleted by id so the saved script does not carry into other tests.
        com.jalriro.tincat.entity.Script.delete(script.getId());
    }

    @Test
    public void settingsTogglesPersistAndTakeEffect() {
        MainActivity main = start(null);
        app.list.SettingsActivity.launch(main);
        app.list.SettingsActivity settings = started(main, app.list.SettingsActivity.class);
        // The view with id item_load_image is the switch whose click turns SettingsStore's
        // JavaScript flag off, as the assertions after the click show.
        androidx.appcompat.widget.SwitchCompat javascript = settings.findViewById(R.id.item_load_image);
        assertTrue(javascript.isChecked());
        javascript.performClick();
        assertFalse(SettingsStore.getJavaScriptEnable());
        settings.finish();

        // A fresh tab opened after the change builds its WebView from the stored flag, so
        // JavaScript is off there.
        browser(main).newTab(false, false).loadUrl("https://news.example/");
        settle();
        assertFalse(browser(main).getCurrTab().getCurrPage().getWebView().getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pushedUrlOpens() throws Exception {
        backend.Backend server = new backend.Backend();
        server.start();
        try {
            MainActivity main = start(null);
            java.util.concurrent.atomic.AtomicReference<String> sid = new java.util.concurrent.atomic.AtomicReference<>();
            com.alibaba.fastjson2.JSONObject account = new com.alibaba.fastjson2.JSONObject();
            account.put("account", "me@mail.example");
            // Signs in against the local backend; onSuccess stores the returned sid in AuthManager
            // and in the reference that await polls.
            app.net.ApiClient.sendRequestPost(main, "https://api.backend.example/user/v1/account/signin", account, new http.ApiResult(), new http.JsonCallback() {
                @Override
                public void onSuccess(com.alibaba.fastjson2.JSONObject data, int code) {
                    com.jalriro.base.core.dto.UserInfo user = new com.jalriro.base.core.dto.UserInfo();
                    user.sid = data.getString("sid");
                    app.net.AuthManager.setUserInfo(user);
                    sid.set(user.sid);
                }
            });
            await(() -> sid.get() != null);
            // Opens the push connection for the signed-in user.
            app.browser.menu.PushClient.getInstance().connect(main);
            java.util.concurrent.atomic.AtomicReference<String> device = new java.util.concurrent.atomic.AtomicReference<>();
            // Polls the client list up to 100 times, 50 ms apart (about five seconds), until the
            // push connection appears; the first listed client's id is the target.
            for (int i = 0; i < 100 && device.get() == null; i++) {
                app.net.ApiClient.sendRequestPost(main, "https://www.vendor.example/push/v1/client/list", null, new http.ApiResult(), new http.JsonCallback() {
                    @Override
                    public void onSuccess(com.alibaba.fastjson2.JSONObject data, int code) {
                        if (!data.getJSONArray("clientArray").isEmpty()) device.set(data.getJSONArray("clientArray").getJSONObject(0).getString("id"));
                    }
                });
                Thread.sleep(50);
                idle();
            }
            // Sends the URL as push content to that client id; the empty onSuccess is enough
            // because the effect is checked in the browser.
            com.alibaba.fastjson2.JSONObject send = new com.alibaba.fastjson2.JSONObject();
            send.put("clientId", device.get());
            send.put("content", "https://pushed.example/");
            app.net.ApiClient.sendRequestPutDefault(main, "https://www.sendservice.example/v1/app/sendContent", send, new http.JsonCallback() {
                @Override
                public void onSuccess(com.alibaba.fastjson2.JSONObject data, int code) {
                }
            });
            // Waits until a current tab exists, has a WebView and last loaded the pushed URL;
            // settle on each poll runs the main-thread work the delivery posts.
            await(() -> {
                settle();
                BrowserTab tab = browser(main).getCurrTab();
                return tab != null && tab.getCurrPage().getWebView() != null && "https://pushed.example/".equals(loaded(tab));
            });
            app.browser.menu.PushClient.getInstance().disconnect(main);
        } finally {
            server.stop();
        }
    }

    @Test
    public void requestListShowsACapturedRequestAndBlocksIt() {
        MainActivity main = start(view("https://news.example/"));
        BrowserTab tab = browser(main).getCurrTab();
        CommonWebView webView = tab.getCurrPage().getWebView();
        // One intercepted .js request gives the request list a single JS entry to show and block.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request("https://tracker.example/pixel.js", false));

        tab.findViewById(R.id.more).performClick();
        settle();
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.viewpager.widget.ViewPager) menu.findViewById(R.id.menuPager)).setCurrentItem(1);
        settle();
        menu.findViewById(R.id.requestListButton).performClick();
        settle();
        app.list.RequestListActivity requests = started(main, app.list.RequestListActivity.class);
        settle();
        com.google.android.material.tabs.TabLayout tabs = requests.findViewById(R.id.tab_layout);
        // Tab 2 is the JS kind, titled with its count, so one captured script reads JS (1).
        assertEquals("JS (1)", tabs.getTabAt(2).getText().toString());
        com.jalriro.juicer.view.JViewPager pager = requests.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        settle();
        // The list lives in the fragment at page 2; tapping row 0 opens a dialog prefilled with
        // the request's host as the rule.
        com.jalriro.juicer.view.JListView list = pager.getAdapter().getItem(2).getView().findViewById(R.id.list_view);
        tap(list, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("tracker.example", ((EditText) dialog.findViewById(R.id.rule_input)).getText().toString());
        dialog.findViewById(R.id.add_rule).performClick();
        idle();
        // Sorted ascending, the first user rule is the host just added from the dialog.
        assertEquals("tracker.example", com.jalriro.tincat.entity.AdblockRule.getUserRules(com.jalriro.tincat.entity.AdblockRule.Sort_Rule_Asc).get(0).rule);
    }

    @Test
    public void extractNeedsProThenListsAReelsCapturedVideos() throws Exception {
        MainActivity main = start(view("https://www.facebook.com/reel/7"));
        BrowserTab tab = browser(main).getCurrTab();
        CommonWebView webView = tab.getCurrPage().getWebView();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Two byte ranges of hd.mp4 and one of sd.mp4 are captured; the list later shows two
        // videos, so ranges of one file count once with bytestart and byteend dropped from the
        // URL.
        for (String url : new String[]{"hd.mp4?bytestart=0&byteend=99", "sd.mp4?bytestart=0&byteend=99", "hd.mp4?bytestart=100&byteend=199"}) {
            client.shouldInterceptRequest(webView, request("https://video.example/" + url, false));
        }
        // Without pro, extract only shows a message dialog.
        tab.findViewById(R.id.extract).performClick();
        idle();
        assertEquals("Pro version is not available", ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(app.net.AdActions.isProUser());

        // paid, as only tests may set it
        java.lang.reflect.Field paid = app.net.AdActions.class.getDeclaredField("paid");
        // Reflection sets the private static paid flag so isProUser turns true; finally sets it
        // back so later tests start without pro.
        paid.setAccessible(true);
        paid.set(null, true);
        // The backend serves the script that extraction runs in the page.
        backend.Backend server = new backend.Backend();
        server.start();
        try {
            tab.findViewById(R.id.extract).performClick();
            // the server's script runs in the page and finds no media element of its own
            await(() -> {
                idle();
                // The extraction script has run once the last evaluated JavaScript mentions
                // fuzzyVideo.
                return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("fuzzyVideo");
            });
            // Answers the script's callback with every list empty, so each video shown comes only
            // from the intercepted requests.
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"video\":[],\"fuzzyVideo\":[],\"audio\":[],\"img\":[]}");
            app.list.MediaListActivity list = started(main, app.list.MediaListActivity.class);
            settle();
            com.google.android.material.tabs.TabLayout tabs = list.findViewById(R.id.tab_layout);
            // Two distinct files give Video (2), with sd.mp4 first and hd.mp4 second.
            assertEquals("Video (2)", tabs.getTabAt(0).getText().toString());
            com.jalriro.juicer.view.JViewPager pager = list.findViewById(R.id.view_pager);
            com.jalriro.juicer.view.JListView videos = pager.getAdapter().getItem(0).getView().findViewById(R.id.media_list_list_view);
            assertEquals("https://video.example/sd.mp4", videos.getAdapter().getItem(0).data.getString("url"));
            assertEquals("https://video.example/hd.mp4", videos.getAdapter().getItem(1).data.getString("url"));
        } finally {
            paid.set(null, false);
            server.stop();
        }
    }
}
