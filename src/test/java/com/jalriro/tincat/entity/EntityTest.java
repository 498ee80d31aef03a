/*
 * Exercises the local database entities under Robolectric, one group per test. The groups are
 * bookmarks and folders (ordering, search, snapshot round trip, moves and folder delete), history
 * (search, limits, expiry and removal), read-later, per-host DOM blocks and site settings, search
 * engines with protected built-ins, and user scripts with user adblock rules. Each test builds its
 * own rows and asserts exact counts. These counts assume it begins with no user rows and with the
 * five built-in search engines.
 */
package com.jalriro.tincat.entity;

import static org.junit.Assert.*;

import android.content.Context;

import com.alibaba.fastjson2.JSONArray;
import com.jalriro.common.util.KeyValueUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.base.TestApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EntityTest {

    /**
     * Maps the entries to their titles so that a whole ordering can be checked in one
     * assertEquals.
     */
    private static List<String> titles(List<Bookmark> list) {
        return list.stream().map(b -> b.title).collect(Collectors.toList());
    }

    @Test
    public void bookmarkFoldersSortingAndSnapshotRoundTrip() {
        // addFolder and addBookmark return the new row's id, and a parent of 0 means the root
        // level.
        long folder = Bookmark.addFolder("Work");
        long mail = Bookmark.addBookmark("Mail", "https://mail.example/", null, folder);
        Bookmark.addBookmark("Docs", "https://docs.example/", null, folder);
        Bookmark.addBookmark("News", "https://news.example/", null, 0);
        // The version is read after the inserts, so only the updateSort below is expected to raise
        // it.
        long version = KeyValueUtil.getLong("BookmarkVersion", 1);

        // New bookmarks keep their insertion order within a folder.
        assertEquals(List.of("Mail", "Docs"), titles(Bookmark.getBookmarkList(folder)));
        // A sort value of 100 moves Mail behind Docs, and this one change raises BookmarkVersion
        // by exactly one.
        Bookmark.updateSort(mail, 100);
        assertEquals(List.of("Docs", "Mail"), titles(Bookmark.getBookmarkList(folder)));
        assertEquals(version + 1, KeyValueUtil.getLong("BookmarkVersion", 1));
        // The folder list holds folders only, so News and the two bookmarks inside Work are left
        // out.
        assertEquals(List.of("Work"), titles(Bookmark.getFolderList()));
        // "ai" finds Mail only, because Docs and News contain it in neither their title nor their
        // URL.
        assertEquals(List.of("Mail"), titles(Bookmark.search("ai")));

        JSONArray snapshot = Bookmark.getSnapshot();
        // The snapshot has two root entries, Work and News, and the first entry is the folder,
        // which carries its two bookmarks in bookmarkArray.
        assertEquals(2, snapshot.size());
        assertEquals(2, snapshot.getJSONObject(0).getJSONArray("bookmarkArray").size());
        // fromSnapshot replaces the data rather than adding to it: afterwards the root still lists
        // one folder, then News, then Docs, with no duplicates.
        Bookmark.fromSnapshot(JSONArray.parseArray(snapshot.toJSONString()));
        assertEquals(snapshot, Bookmark.getSnapshot());

        // The ids are looked up again after the rebuild rather than reusing folder and mail.
        long newFolder = Bookmark.getFolderList().get(0).getId();
        long docs = Bookmark.getBookmarkList(newFolder).get(0).getId();
        // Moving Docs to the root places it after News.
        Bookmark.moveToFolder(docs, 0);
        // Index 0 of the root list is the Work folder, so this slice checks the two bookmarks that
        // follow it.
        assertEquals(List.of("News", "Docs"), titles(Bookmark.getBookmarkList(0)).subList(1, 3));
        // deleteBookmark also takes a folder id, and the folder's remaining bookmark goes with it,
        // as the empty search for Mail then shows.
        Bookmark.deleteBookmark(RuntimeEnvironment.getApplication(), newFolder);
        assertNull(Bookmark.getBookmark(newFolder));
        assertTrue(Bookmark.search("Mail").isEmpty());
        assertEquals(List.of("News", "Docs"), titles(Bookmark.getBookmarkList(0)));
    }

    @Test
    public void historySearchLimitAndClear() {
        History old = new History();
        old.title = "Old";
        old.url = "https://old.example/";
        // The time is set 91 days back, one day past the 90-day cutoff, so the next lookup is
        // expected to purge this row; save is used directly because addHistory takes no time.
        old.time = System.currentTimeMillis() - 91 * 24 * 60 * 60 * 1000L;
        old.save();
        History.addHistory("Cats", "https://pets.example/cats");
        History.addHistory("Dogs", "https://pets.example/dogs");
        History.addHistory("Weather", "https://weather.example/");

        // History comes back newest first and filtered by the text: "pets" matches Cats and Dogs
        // through their URLs, and not Weather.
        List<History> pets = History.getHistory(10, "pets");
        assertEquals(List.of("Dogs", "Cats"), pets.stream().map(h -> h.title).collect(Collectors.toList()));
        // A limit of 1 with an empty filter returns only the newest entry.
        assertEquals("Weather", History.getHistory(1, "").get(0).title);
        assertEquals(1, History.getHistory(10, "Weath").size());
        // the 90-day expiry ran with the lookups
        assertEquals(3, History.getHistory(10, null).size());

        // pets.get(0) is Dogs, the newest matching entry.
        History.delete(pets.get(0).getId());
        assertEquals(2, History.getHistory(10, null).size());
        History.clear();
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void readLaterAddAndRemove() {
        long first = ReadLater.addReadLater("First", "https://a.example/");
        ReadLater.addReadLater("Second", "https://b.example/");
        // The read-later list is newest first.
        assertEquals("Second", ReadLater.getReadLaterList().get(0).title);

        ReadLater.deleteReadLater(first);
        assertEquals(1, ReadLater.getReadLaterList().size());
        ReadLater.clearReadLater();
        assertTrue(ReadLater.getReadLaterList().isEmpty());
    }

    @Test
    public void domBlocksAndSiteSettingsArePerHost() {
        DomBlock.addDomBlock("a.example", ".ad");
        // Adding the same host and selector a second time still leaves a single row, as the size
        // check shows.
        DomBlock.addDomBlock("a.example", ".ad");
        DomBlock.addDomBlock("b.example", "#banner");
        List<DomBlock> blocks = DomBlock.getDomBlockList("a.example");
        assertEquals(1, blocks.size());
        // The selector is edited in place by id, and the row stays listed under its host.
        DomBlock.updateSelector(blocks.get(0).getId(), ".ads");
        assertEquals(".ads", DomBlock.getDomBlockList("a.example").get(0).selector);
        DomBlock.deleteDomBlock(blocks.get(0).getId());
        assertTrue(DomBlock.getDomBlockList("a.example").isEmpty());
        // Deleting a.example's block leaves b.example's block untouched.
        assertEquals(1, DomBlock.getDomBlockList("b.example").size());

        SiteSetting.setBlockOpenApp("a.example", true);
        SiteSetting.setBlockOpenTab("b.example", true);
        // Each flag is kept per host and on its own: setting one leaves the other false, and an
        // empty or unknown host reads false for both.
        assertTrue(SiteSetting.canBlockOpenApp("a.example"));
        assertFalse(SiteSetting.canBlockOpenTab("a.example"));
        assertTrue(SiteSetting.canBlockOpenTab("b.example"));
        assertFalse(SiteSetting.canBlockOpenApp("b.example"));
        assertFalse(SiteSetting.canBlockOpenApp(""));
        // There is one row per host, so two hosts give two entries even though each has only one
        // flag set.
        assertEquals(2, SiteSetting.getList().size());
        SiteSetting.delete("a.example");
        // Deleting a host's row clears its flags.
        assertFalse(SiteSetting.canBlockOpenApp("a.example"));
    }

    @Test
    public void currentSearchEngine() {
        SearchEngine current = SearchEngine.getCurrent();
        // With nothing chosen, the first built-in engine, Google, is current and uses its bundled
        // icon.
        assertEquals("Google", current.title);
        assertEquals(res.Defaults.iconGoogle, current.getIconRes());
        assertEquals(5, SearchEngine.getList().size());

        long mine = SearchEngine.add("Mine", "https://search.example/?q=${keyword}", true);
        // Exactly one engine stays marked current after a switch.
        SearchEngine.setCurrent(mine);
        assertEquals(mine, (long) SearchEngine.getCurrent().getId());
        assertEquals(1, SearchEngine.getList().stream().filter(e -> e.isCurrent == 1).count());
        // A user-added engine gets the default icon.
        assertEquals(res.Defaults.iconDefault, SearchEngine.getCurrent().getIconRes());

        // Id 1 is the built-in Google: update leaves its title as it was, and delete leaves the
        // row in place.
        SearchEngine.update(1, "Changed", "https://changed.example/");
        assertEquals("Google", SearchEngine.get(1).title);
        SearchEngine.delete(1);
        assertNotNull(SearchEngine.get(1));
        SearchEngine.update(mine, "Mine2", "https://search.example/?s=${keyword}");
        assertEquals("Mine2", SearchEngine.getCurrent().title);
        SearchEngine.delete(mine);
        assertNull(SearchEngine.get(mine));
        // the deleted engine was current: the first built-in takes its place
        assertEquals(res.Defaults.iconGoogle, SearchEngine.getCurrent().getIconRes());
        // After the user engine is deleted, the five built-ins remain.
        assertEquals(5, SearchEngine.getList().size());
    }

    @Test
    public void userScriptsAndAdblockUserRules() {
        Context context = RuntimeEnvironment.getApplication();
        Script b = new Script();
        b.title = "b";
        b.site = "b.example";
        b.script = "alert(1)".getBytes(StandardCharsets.UTF_8);
        b.enable = 1;
        Script.save(b);
        Script a = new Script();
        a.title = "a";
        a.script = "x".getBytes(StandardCharsets.UTF_8);
        Script.save(a);
        // a is listed first even though it was saved after b.
        assertEquals("a", Script.getList().get(0).title);
        // The script is stored as bytes, and getScriptString gives them back as the original text.
        assertEquals("alert(1)", Script.getScript(b.getId()).getScriptString());
        Script.delete(a.getId());
        assertEquals(1, Script.getList().size());

        // With no user rule yet, this URL is not blocked.
        assertFalse(AdblockRule.canBlock("https://ads.tracker.example/x.js"));
        // A rule added without a page is later listed with the page title "unknown".
        AdblockRule.addUserRule(context, "tracker.example/", null, null);
        AdblockRule.addUserRule(context, "ads.other.example", "https://page.example/", "Page");
        assertTrue(AdblockRule.canBlock("https://ads.tracker.example/x.js"));
        assertFalse(AdblockRule.canBlock("https://tracker.example.org"));
        // Sort_Rule_Asc orders by rule text, so "ads.other.example" comes before
        // "tracker.example/".
        List<AdblockRule> byRule = AdblockRule.getUserRules(AdblockRule.Sort_Rule_Asc);
        assertEquals("ads.other.example", byRule.get(0).rule);
        assertEquals("unknown", byRule.get(1).pageTitle);
        assertEquals("tracker.example/", byRule.get(1).rule);
        // Sort_Date_Desc puts the rule added last first.
        assertEquals("ads.other.example", AdblockRule.getUserRules(AdblockRule.Sort_Date_Desc).get(0).rule);

        // Once the rule is deleted the URL stops matching at once, so canBlock sees the current
        // rules.
        AdblockRule.deleteUserRule(context, byRule.get(1).getId());
        assertFalse(AdblockRule.canBlock("https://ads.tracker.example/x.js"));
        AdblockRule.clearUserRule(context);
        assertTrue(AdblockRule.getUserRules(AdblockRule.Sort_Rule_Asc).isEmpty());
    }
}
