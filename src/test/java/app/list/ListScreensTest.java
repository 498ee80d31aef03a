/*
 * Tests the browser's list and settings screens: each test seeds data through the entities' static
 * methods, starts a screen from a TestHost as the app does, taps rows, menus and dialogs through
 * the Screens helpers and checks both the screen and what is stored. Pickers hand back their value
 * through a callback given at start; tests keep it in an AtomicReference and read it after
 * returnResult passes the screen's result to the host. Where a screen reads asynchronously, await
 * polls for the row count, and after an edit in a child screen resume() makes the list reread.
 */
package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.AdblockRule;
import com.jalriro.tincat.entity.Bookmark;
import com.jalriro.tincat.entity.DomBlock;
import com.jalriro.tincat.entity.History;
import com.jalriro.tincat.entity.ReadLater;
import com.jalriro.tincat.entity.Script;
import com.jalriro.tincat.entity.SearchEngine;
import com.jalriro.tincat.entity.SiteSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.base.TestApp;
import app.base.TestHost;
import app.browser.menu.ScriptStore;

/**
 * Each test runs under Robolectric with TestApp as the application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ListScreensTest {

    @Test
    public void historySearchAndPickReturnsTheUrl() throws Exception {
        History.addHistory("Cats", "https://pets.example/cats");
        History.addHistory("Weather", "https://weather.example/");
        TestHost host = host();
        AtomicReference<String> picked = new AtomicReference<>();
        HistoryActivity.startActivity(host, picked::set);
        HistoryActivity screen = started(host, HistoryActivity.class);
        JListView list = screen.findViewById(R.id.list);
        // Three rows: one date header and the two entries.
        await(() -> list.getAdapter().getCount() == 3);

        EditText keyword = screen.findViewById(R.id.keyword);
        keyword.setText("pets");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // one date header and the matching entry
        await(() -> list.getAdapter().getCount() == 2);
        // The header row picks nothing, so the screen stays open; the entry below it picks and
        // closes.
        tap(list, 0);
        assertFalse(screen.isFinishing());
        tap(list, 1);
        returnResult(host, screen.getIntent(), screen);
        assertEquals("https://pets.example/cats", picked.get());
    }

    @Test
    public void historyEntryDeletedFromItsMenu() throws Exception {
        History.addHistory("Cats", "https://pets.example/cats");
        TestHost host = host();
        // The callback fails the test if deleting ever picks the entry.
        HistoryActivity.startActivity(host, url -> fail());
        HistoryActivity screen = started(host, HistoryActivity.class);
        JListView list = screen.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == 2);
        tapChild(list, 1, R.id.more);
        pickMenuItem("Delete");
        // With its last entry gone, the date header goes too.
        await(() -> list.getAdapter().getCount() == 0);
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void readLaterPickReturnsAndRemovesTheEntry() {
        ReadLater.addReadLater("Later", "https://later.example/");
        TestHost host = host();
        AtomicReference<String> picked = new AtomicReference<>();
        ReadLaterActivity.startActivity(host, picked::set);
        ReadLaterActivity screen = started(host, ReadLaterActivity.class);
        // Picking an entry also removes it from storage.
        tap(screen.findViewById(R.id.list), 0);
        returnResult(host, screen.getIntent(), screen);
        assertEquals("https://later.example/", picked.get());
        assertTrue(ReadLater.getReadLaterList().isEmpty());
    }

    @Test
    public void offlinePageOpensAndDeletes() throws Exception {
        TestHost host = host();
        File dir = new File(host.getFilesDir(), "offline");
        dir.mkdirs();
        File page = new File(dir, "page.mht");
        Files.writeString(page.toPath(), "MIME-Version: 1.0");
        // The folder holds two files but only the .mht page is listed.
        new File(dir, "note.txt").createNewFile();
        AtomicReference<String> picked = new AtomicReference<>();

        OfflinePagesActivity.startActivity(host, picked::set);
        OfflinePagesActivity screen = started(host, OfflinePagesActivity.class);
        JListView list = screen.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // A long press asks to delete; confirming removes the file and its row.
        longPress(list, 0);
        confirm();
        assertFalse(page.exists());
        assertEquals(0, list.getAdapter().getCount());

        // The page is made again and the screen restarted, since the first one was deleted.
        Files.writeString(page.toPath(), "MIME-Version: 1.0");
        OfflinePagesActivity.startActivity(host, picked::set);
        screen = started(host, OfflinePagesActivity.class);
        tap(screen.findViewById(R.id.list_view), 0);
        returnResult(host, screen.getIntent(), screen);
        // A pick hands back a file URL with the page's absolute path.
        assertEquals("file://" + page.getAbsolutePath(), picked.get());
    }

    @Test
    public void siteSwitchesPersistAndLeadToElementRules() {
        TestHost host = host();
        SiteSettingActivity.openSite(host, "a.example");
        SiteSettingActivity screen = started(host, SiteSettingActivity.class);
        SwitchCompat openApp = screen.findViewById(R.id.blockOpenAppSwitch);
        // The switch is stored as soon as it is clicked; the open-tab setting stays off.
        openApp.performClick();
        assertTrue(SiteSetting.canBlockOpenApp("a.example"));
        assertFalse(SiteSetting.canBlockOpenTab("a.example"));

        // Called as a click handler with no view; it opens the element rules for this screen's
        // site.
        screen.elementRules(null);
        DomBlockActivity rules = started(screen, DomBlockActivity.class);
        assertEquals("element selector for host a.example", ((android.widget.TextView) rules.findViewById(R.id.hint_host)).getText().toString());
    }

    @Test
    public void sitesWithSettingsListedOpenedAndDeleted() {
        SiteSetting.setBlockOpenApp("a.example", true);
        SiteSetting.setBlockOpenTab("b.example", true);
        TestHost host = host();
        SiteSettingsActivity.start(host);
        SiteSettingsActivity screen = started(host, SiteSettingsActivity.class);
        JListView list = screen.findViewById(R.id.list);
        // One row per site with any setting.
        assertEquals(2, list.getAdapter().getCount());
        tapChild(list, 0, R.id.delete);
        // The first row was a.example, so b.example is left.
        assertEquals(List.of("b.example"), SiteSetting.getList().stream().map(s -> s.site).collect(Collectors.toList()));
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0);
        // A row opens that site's screen, naming it in the "site" extra.
        assertEquals("b.example", started(screen, SiteSettingActivity.class).getIntent().getStringExtra("site"));
    }

    @Test
    public void domRuleAddedEditedAndDeleted() {
        TestHost host = host();
        DomBlockActivity.start(host, "a.example");
        DomBlockActivity screen = started(host, DomBlockActivity.class);
        JListView list = screen.findViewById(R.id.dir_list_view);

        screen.addRule(null);
        // Blank input is refused with a toast and the dialog stays open; ".ad" then adds a row.
        input("  ");
        assertEquals("input is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        input(".ad");
        assertEquals(1, list.getAdapter().getCount());

        tapChild(list, 0, R.id.more);
        pickMenuItem("Edit Selector");
        input(".ads");
        // Editing replaces the selector in place.
        assertEquals(".ads", DomBlock.getDomBlockList("a.example").get(0).selector);

        tapChild(list, 0, R.id.more);
        pickMenuItem("Delete");
        assertTrue(DomBlock.getDomBlockList("a.example").isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchEngineAddedAndSetCurrent() {
        TestHost host = host();
        SearchEngineListActivity.start(host);
        SearchEngineListActivity screen = started(host, SearchEngineListActivity.class);
        screen.add(null);
        SearchEngineEditActivity edit = started(screen, SearchEngineEditActivity.class);
        edit.save(null);
        // Saving with empty fields shows a toast and leaves the screen open.
        assertEquals("not null", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.title)).setText("Mine");
        ((EditText) edit.findViewById(R.id.url)).setText("https://search.example/?q=${keyword}");
        edit.save(null);
        assertTrue(edit.isFinishing());

        JListView list = screen.findViewById(R.id.list);
        resume(screen);
        // Six rows, the new engine last; resume() makes the list reread after the edit screen
        // saved.
        assertEquals(6, list.getAdapter().getCount());
        // the current engine cannot be deleted
        tap(list, 0);
        pickMenuItem("Set as current");
        // Row 0 is the current engine, so setting it changes nothing.
        assertEquals("Google", SearchEngine.getCurrent().title);
        tap(list, 5);
        pickMenuItem("Set as current");
        assertEquals("Mine", SearchEngine.getCurrent().title);
        tap(list, 5);
        pickMenuItem("Delete");
        // Deleting the current engine is refused, so all six remain.
        assertEquals("this is current search engine", ShadowToast.getTextOfLatestToast());
        assertEquals(6, SearchEngine.getList().size());
    }

    @Test
    public void userScriptSavedEnabledAndDeleted() {
        TestHost host = host();
        ScriptListActivity.start(host);
        ScriptListActivity screen = started(host, ScriptListActivity.class);
        screen.adScript(null);
        ScriptEditActivity edit = started(screen, ScriptEditActivity.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Dark");
        edit.save(null);
        // A script without a site match is refused.
        assertEquals("site match is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.site)).setText("news.example");
        ((EditText) edit.findViewById(R.id.script)).setText(" document.body.style.background='#000'; ");
        ((SwitchCompat) edit.findViewById(R.id.enable)).setChecked(true);
        edit.save(null);
        Script saved = Script.getList().get(0);
        assertEquals(1, saved.enable);
        // Enabled is stored as 1 and the script text trimmed.
        assertEquals("document.body.style.background='#000';", saved.getScriptString());

        // The list rereads on resume, after the edit screen saved.
        resume(screen);
        JListView list = screen.findViewById(R.id.media_list_list_view);
        tap(list, 0);
        ScriptEditActivity again = started(screen, ScriptEditActivity.class);
        // Tapping a row reopens the editor on that script.
        assertEquals("news.example", ((EditText) again.findViewById(R.id.site)).getText().toString());
        tapChild(list, 0, R.id.delete);
        confirm();
        assertTrue(Script.getList().isEmpty());
    }

    @Test
    public void adblockUserRuleRemovedAndCommonRulesListed() throws Exception {
        TestHost host = host();
        AdblockRule.addUserRule(host, "ads.example", "https://page.example/a", "Page");
        AdblockRulesActivity.launch(host);
        AdblockRulesActivity screen = started(host, AdblockRulesActivity.class);
        JListView list = screen.findViewById(R.id.rules_list);
        // A user rule's row names the page it was added from.
        assertEquals("add from page.example", list.getAdapter().getItem(0).data.getString("domain"));
        tapChild(list, 0, R.id.rule_remove);
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        // With the rule removed, its host is no longer blocked.
        assertFalse(AdblockRule.canBlock("https://ads.example/x.js"));

        ScriptStore.saveGlobalConfig("{\"script\":{\"adblockRule\":\"https://config.example/adblock.txt\"}}");
        // The common rules are read from adblock.txt in the files folder, under the config's URL.
        Files.writeString(host.getFileStreamPath("adblock.txt").toPath(), "# common rules\ntracker.example\n\nbanner.example\n");
        screen.defaultRules(null);
        AdblockRuleActivity common = started(screen, AdblockRuleActivity.class);
        JListView rules = common.findViewById(R.id.dir_list_view);
        // The comment line and the blank line are dropped, leaving two rules in file order.
        await(() -> rules.getAdapter().getCount() == 2);
        assertEquals("banner.example", rules.getAdapter().getItem(1).data.getString("url"));
    }

    @Test
    public void bookmarkSavedIntoANewFolder() {
        TestHost host = host();
        BookmarkEditActivity.launch(host, "News", null, "https://news.example/");
        BookmarkEditActivity screen = started(host, BookmarkEditActivity.class);
        screen.addFolder(null);
        input("Reading");
        JListView folders = screen.findViewById(R.id.list_view);
        // Two rows once the new folder is added.
        assertEquals(2, folders.getAdapter().getCount());
        tap(folders, 1);
        // Picking a folder saves the bookmark there and closes the screen.
        assertTrue(screen.isFinishing());
        // The new folder is the only one, so it is first.
        long folder = Bookmark.getFolderList().get(0).getId();
        assertEquals("https://news.example/", Bookmark.getBookmarkList(folder).get(0).url);
    }

    @Test
    public void defaultBrowserOffersToBecomeDefault() {
        TestHost host = host();
        // this app alone opens links: it is the default, and the screen closes
        DefaultBrowserActivity.launch(host);
        assertTrue(started(host, DefaultBrowserActivity.class).isFinishing());

        // another browser too: no default, so the screen offers to become it
        android.content.pm.ResolveInfo other = new android.content.pm.ResolveInfo();
        other.activityInfo = new android.content.pm.ActivityInfo();
        other.activityInfo.packageName = "org.other.browser";
        other.activityInfo.name = "org.other.browser.Main";
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://browser.example/default")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The other browser answers exactly this link intent.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(link, other);
        // as on a device, the system's chooser answers when none of them is the default
        shadowOf(host.getPackageManager()).setShouldShowActivityChooser(true);
        DefaultBrowserActivity.launch(host);
        DefaultBrowserActivity screen = started(host, DefaultBrowserActivity.class);
        // With no default, the offer to become it is shown.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.set_default_layout).getVisibility());
        screen.setDefault(null);
        // Setting the default opens the test link, for the system's chooser to answer.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://browser.example/default", view.getDataString());

        // the user made the other browser the default: the screen offers to clear it
        android.content.IntentFilter links = new android.content.IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        // A preferred activity for http links makes the other browser the default.
        host.getPackageManager().addPreferredActivity(links, android.content.IntentFilter.MATCH_CATEGORY_SCHEME, null,
                new android.content.ComponentName("org.other.browser", "org.other.browser.Main"));
        // The screen rechecks the default on resume: clearing is offered and setting hidden.
        resume(screen);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.clear_default_layout).getVisibility());
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.set_default_layout).getVisibility());
    }
}
