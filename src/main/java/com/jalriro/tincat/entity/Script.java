/*
 * Stores per-site scripts with an enable flag and caches the full list in a static field. getList
 * loads the list once, ordered by title, and delete and save clear the cache so the next getList
 * reloads it. These three methods share the class lock. getScript reads a single row directly and
 * does not use the cache.
 */
package com.jalriro.tincat.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.fastjson2.annotation.JSONField;
import com.jalriro.common.util.DbLockHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

@Table(name = "t_script")
public final class Script extends Model {

    /**
     * Null means not loaded. All callers of getList share this one list.
     */
    private static List<Script> scriptList;

    @Column(name = "title")
    public String title;

    @Column(name = "site")
    public String site;

    /**
     * The script text as raw bytes, which getScriptString decodes as UTF-8.
     */
    @Column(name = "script")
    public byte[] script;

    @Column(name = "enable")
    public int enable;

    public static synchronized void delete(long id) {
        DbLockHelper.delete(new Delete()
                .from(Script.class)
                .where("id=?", id)
        );
        scriptList = null;
    }

    public static synchronized List<Script> getList() {
        if (scriptList == null) {
            scriptList = DbLockHelper.select(new Select()
                    .from(Script.class)
                    .orderBy("title asc")
            );
        }
        return scriptList;
    }

    public static Script getScript(long id) {
        return DbLockHelper.selectSingle(new Select()
                .from(Script.class)
                .where("id=?", id)
        );
    }

    public static synchronized void save(Script obj) {
        obj.save();
        scriptList = null;
    }

    /**
     * Kept out of fastjson serialization, so the getter is not emitted as a scriptString property.
     */
    @JSONField(serialize = false)
    public String getScriptString() {
        return new String(script, StandardCharsets.UTF_8);
    }
}
