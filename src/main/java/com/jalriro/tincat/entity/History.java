/*
 * Records visited pages with their title, URL and time. getHistory reads the newest entries,
 * optionally filtered by a keyword, and then prunes entries older than 90 days. Pruning therefore
 * happens as a side effect of reading.
 */
package com.jalriro.tincat.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.jalriro.common.util.DbLockHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Table(name = "t_history")
public final class History extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "url")
    public String url;

    @Column(name = "time")
    public long time;

    public static void addHistory(String title, String url) {
        History obj = new History();
        obj.title = title;
        obj.url = url;
        obj.time = System.currentTimeMillis();
        DbLockHelper.insert(obj);
    }

    /**
     * With no where clause, every row is deleted.
     */
    public static void clear() {
        DbLockHelper.delete(new Delete()
                .from(History.class)
        );
    }

    public static void delete(long id) {
        DbLockHelper.delete(new Delete()
                .from(History.class)
                .where("id=?", id)
        );
    }

    /**
     * Returns at most count rows, newest first by id. An empty or null keyword skips filtering.
     */
    public static List<History> getHistory(int count, String keyword) {
        List<History> historyList;

        if (StringUtils.isEmpty(keyword)) {
            historyList = DbLockHelper.select(new Select()
                    .from(History.class)
                    .orderBy("id desc")
                    .limit(count)
            );
        } else {
            // The keyword may appear anywhere in the URL or in the title.
            String keywordPattern = "%" + keyword + "%";
            historyList = DbLockHelper.select(new Select()
                    .from(History.class)
                    .where("url like ? or title like ?", keywordPattern, keywordPattern)
                    .orderBy("id desc")
                    .limit(count)
            );
        }

        //过期时间设定为90天
        long expiredTime = System.currentTimeMillis() - 90 * 24 * 60 * 60 * 1000L;
        // 90 days is 7,776,000,000 ms. The int product 90*24*60*60 = 7,776,000 is widened by the
        // final 1000L, so nothing overflows. The rows to return were selected before this delete
        // runs.
        DbLockHelper.delete(new Delete()
                .from(History.class)
                .where("time<?", expiredTime)
        );

        return historyList;
    }
}
