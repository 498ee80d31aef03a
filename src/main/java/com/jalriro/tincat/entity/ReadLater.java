/*
 * Keeps a list of pages saved to read later, each with a title, a URL and a creation time. Entries
 * are added one at a time, removed singly by id or all at once, and listed newest first.
 */
package com.jalriro.tincat.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.jalriro.common.util.DbLockHelper;

import java.util.List;

@Table(name = "t_read_later")
public final class ReadLater extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "createTime")
    public long createTime;

    public static long addReadLater(String title, String url) {
        ReadLater obj = new ReadLater();
        obj.title = title;
        obj.url = url;
        obj.createTime = System.currentTimeMillis();
        DbLockHelper.insert(obj);

        // The id is read from the model after the insert has stored it.
        return obj.getId();
    }

    //清空所有
    public static void clearReadLater() {
        DbLockHelper.delete(new Delete()
                .from(ReadLater.class)
                .where("1=1")
        );
    }

    public static void deleteReadLater(long id) {
        DbLockHelper.delete(new Delete()
                .from(ReadLater.class)
                .where("id=?", id)
        );
    }

    public static List<ReadLater> getReadLaterList() {
        // Ordered by id descending, so the most recently added entry comes first.
        return DbLockHelper.select(new Select()
                .from(ReadLater.class)
                .where("1=1")
                .orderBy("id desc")
        );
    }
}
