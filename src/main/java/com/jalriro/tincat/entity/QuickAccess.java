/*
 * Stores home-page shortcuts as rows of t_quick_access through ActiveAndroid, and every query and
 * write goes through DbLockHelper. The list is read in sortValue order, with id breaking ties. A
 * new row is placed after the current last one. updateSort, rename and updateUrl each change one
 * column of the row with the given id.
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

/**
 * Shortcuts on the home page, in the order the user dragged them into.
 */
@Table(name = "t_quick_access")
public final class QuickAccess extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    // Base64 image, or null for the default icon
    @Column(name = "icon")
    public String icon;

    @Column(name = "sortValue")
    public int sortValue;

    /**
     * Added after the last shortcut.
     */
    public static void addQuickAccess(String title, String url, String icon) {
        QuickAccess obj = new QuickAccess();
        obj.title = title;
        obj.url = url;
        obj.icon = icon;
        List<QuickAccess> list = getQuickAccessList();
        // The list is sorted ascending, so its last entry holds the largest sortValue: values 1, 2
        // and 5 give the new row 6, and an empty table gives 1.
        obj.sortValue = list.isEmpty() ? 1 : list.get(list.size() - 1).sortValue + 1;
        DbLockHelper.insert(obj);
    }

    public static void deleteQuickAccess(long id) {
        DbLockHelper.delete(new Delete()
                .from(QuickAccess.class)
                .where("id=?", id)
        );
    }

    public static List<QuickAccess> getQuickAccessList() {
        return DbLockHelper.select(new Select()
                .from(QuickAccess.class)
                .orderBy("sortValue asc, id asc")
        );
    }

    public static void rename(long id, String title) {
        DbLockHelper.updateBySet(new Update(QuickAccess.class)
                .set("title=?", title)
                .where("id=?", id)
        );
    }

    /**
     * Sets only this row's value and does not renumber the others; if two rows end up with equal
     * values, they fall back to id order.
     */
    public static void updateSort(long id, int sortValue) {
        DbLockHelper.updateBySet(new Update(QuickAccess.class)
                .set("sortValue=?", sortValue)
                .where("id=?", id)
        );
    }

    public static void updateUrl(long id, String url) {
        DbLockHelper.updateBySet(new Update(QuickAccess.class)
                .set("url=?", url)
                .where("id=?", id)
        );
    }
}
