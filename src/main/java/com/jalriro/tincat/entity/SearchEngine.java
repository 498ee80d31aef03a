/*
 * Holds the search engines, each with a title and a URL template containing a ${keyword}
 * placeholder. isCurrent marks the engine in use, and canDelete separates user engines from the
 * built-in defaults. getList seeds five defaults into an empty table and then retries. getCurrent
 * falls back to the first engine when none is marked current, so neither method is left without an
 * engine in those cases. delete and update act only on rows with canDelete=1, leaving the defaults
 * unchanged.
 */
package com.jalriro.tincat.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.jalriro.common.util.DbLockHelper;

import java.util.List;

import res.Defaults;

@Table(name = "t_search_engine")
public final class SearchEngine extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "isCurrent")
    public int isCurrent;

    @Column(name = "canDelete")
    public int canDelete;

    /**
     * init uses the returned value as the new row's id when it calls setCurrent.
     */
    public static long add(String title, String url, boolean canDelete) {
        SearchEngine obj = new SearchEngine();
        obj.title = title;
        obj.url = url;
        obj.canDelete = canDelete ? 1 : 0;

        return DbLockHelper.insert(obj);
    }

    public static void delete(long id) {
        // The canDelete condition makes this a no-op for the built-in engines.
        DbLockHelper.delete(new Delete()
                .from(SearchEngine.class)
                .where("id=? and canDelete=1", id)
        );
    }

    public static SearchEngine get(long id) {
        return DbLockHelper.selectSingle(new Select()
                .from(SearchEngine.class)
                .where("id=?", id)
        );
    }

    /**
     * With no current engine, the first one (the defaults, seeded into an empty table) becomes
     * current and the lookup is retried.
     */
    public static SearchEngine getCurrent() {
        SearchEngine obj = DbLockHelper.selectSingle(new Select()
                .from(SearchEngine.class)
                .where("isCurrent=1")
        );
        if (obj == null) {
            // getList seeds the defaults if the table is empty, so index 0 exists. The retry then
            // finds the engine just marked.
            setCurrent(getList().get(0).getId());
            return getCurrent();
        }
        return obj;
    }

    public static List<SearchEngine> getList() {
        List<SearchEngine> searchEngines = DbLockHelper.select(new Select()
                .from(SearchEngine.class)
                .orderBy("id asc")
        );
        // An empty table is seeded by init and then read again.
        if (searchEngines.isEmpty()) {
            init();
            return getList();
        } else {
            return searchEngines;
        }
    }

    private static void init() {
        // The defaults are added as not deletable, and Google is then made current.
        long googleId = SearchEngine.add("Google", "https://www.google.com/search?q=${keyword}", false);
        SearchEngine.add("Bing", "https://www.bing.com/search?q=${keyword}", false);
        SearchEngine.add("Yahoo", "https://search.yahoo.com/search?p=${keyword}", false);
        SearchEngine.add("DuckDuckGo", "https://duckduckgo.com/?q=${keyword}", false);
        SearchEngine.add("Ecosia", "https://www.ecosia.org/search?q=${keyword}", false);

        //设置默认搜索引擎
        setCurrent(googleId);
    }

    /**
     * Clearing the flag on every row before setting it keeps at most one engine current. An id
     * with no row leaves none current, and getCurrent then picks the first engine.
     */
    public static void setCurrent(long id) {
        //取消原当前的标志位
        DbLockHelper.updateBySet(new Update(SearchEngine.class)
                .set("isCurrent=0")
                .where("1=1")
        );

        //设置新的标志位
        DbLockHelper.updateBySet(new Update(SearchEngine.class)
                .set("isCurrent=1")
                .where("id=?", id)
        );
    }

    public static void update(long id, String title, String url) {
        DbLockHelper.updateBySet(new Update(SearchEngine.class)
                .set("title=?,url=?", title, url)
                .where("id=? and canDelete=1", id)
        );
    }

    public int getIconRes() {
        // Ids 1 to 5 map to the default icons in the order init inserts the defaults. Any other id
        // gets the generic icon.
        long id = getId();
        if (id == 1) {
            return Defaults.iconGoogle;
        } else if (id == 2) {
            return Defaults.iconBing;
        } else if (id == 3) {
            return Defaults.iconYahoo;
        } else if (id == 4) {
            return Defaults.iconDuckDuckGo;
        } else if (id == 5) {
            return Defaults.iconEcosia;
        } else {
            return Defaults.iconDefault;
        }
    }
}
