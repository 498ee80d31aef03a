/*
 * Stores, per host, selector strings to block, together with the time each one was added.
 * addDomBlock keeps host and selector pairs unique, and getDomBlockList returns a host's entries
 * newest first. Rows are removed or edited by id.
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

@Table(name = "t_dom_block")
public final class DomBlock extends Model {

    @Column(name = "host", index = true)
    public String host;

    @Column(name = "selector")
    public String selector;

    @Column(name = "createTime")
    public long createTime;

    //添加屏蔽
    public static void addDomBlock(String host, String selector) {
        // This matches both host and selector exactly, so a pair that is already stored is
        // ignored.
        List<DomBlock> exists = DbLockHelper.select(new Select()
                .from(DomBlock.class)
                .where("host=? and selector=?", host, selector)
        );
        if (!exists.isEmpty()) return;

        DomBlock obj = new DomBlock();
        obj.host = host;
        obj.selector = selector;
        // Milliseconds since the epoch, which getDomBlockList uses for ordering.
        obj.createTime = System.currentTimeMillis();
        DbLockHelper.insert(obj);
    }

    //删除屏蔽
    public static void deleteDomBlock(long id) {
        DbLockHelper.delete(new Delete()
                .from(DomBlock.class)
                .where("id=?", id)
        );
    }

    //获取指定host的所有屏蔽
    public static List<DomBlock> getDomBlockList(String host) {
        return DbLockHelper.select(new Select()
                .from(DomBlock.class)
                .where("host=?", host)
                .orderBy("createTime desc")
        );
    }

    //更新选择器
    public static void updateSelector(long id, String newSelector) {
        // The new selector is written as given, without the existence check that addDomBlock
        // makes.
        DbLockHelper.updateBySet(new Update(DomBlock.class)
                .set("selector=?", newSelector)
                .where("id=?", id)
        );
    }
}
