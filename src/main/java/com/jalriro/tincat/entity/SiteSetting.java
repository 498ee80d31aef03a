/*
 * Stores per-site flags that block opening new tabs or external apps. When a site has no row,
 * getSiteSetting creates one with both flags 0, so even reading a flag through canBlockOpenApp or
 * canBlockOpenTab can insert a row. The setters look up or create the row the same way and then
 * update it by id.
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

import org.apache.commons.lang3.StringUtils;

//按站点进行特殊设置
@Table(name = "t_site_setting")
public final class SiteSetting extends Model {

    /**
     * Lookups match the site string exactly.
     */
    @Column(name = "site", index = true)
    public String site;

    /**
     * 1 blocks and 0 allows; a new row starts at 0.
     */
    @Column(name = "blockOpenTab")
    public int blockOpenTab;

    @Column(name = "blockOpenApp")
    public int blockOpenApp;

    public static boolean canBlockOpenApp(String site) {
        // An empty or null site returns false without touching the table.
        if (StringUtils.isEmpty(site)) return false;

        return getSiteSetting(site).blockOpenApp == 1;
    }

    public static boolean canBlockOpenTab(String site) {
        if (StringUtils.isEmpty(site)) return false;

        return getSiteSetting(site).blockOpenTab == 1;
    }

    public static void delete(String site) {
        DbLockHelper.delete(new Delete()
                .from(SiteSetting.class)
                .where("site=?", site)
        );
    }

    public static List<SiteSetting> getList() {
        return DbLockHelper.select(new Select()
                .from(SiteSetting.class)
                .orderBy("site asc")
        );
    }

    public static SiteSetting getSiteSetting(String site) {
        // Returns the stored row, or a new one inserted with default flags whose id comes from
        // that insert.
        SiteSetting obj = DbLockHelper.selectSingle(new Select()
                .from(SiteSetting.class)
                .where("site=?", site)
        );
        if (obj == null) {
            obj = new SiteSetting();
            obj.site = site;
            DbLockHelper.insert(obj);
        }
        return obj;
    }

    public static void setBlockOpenApp(String site, boolean blockOpenApp) {
        // The row is looked up, and created if missing, before the update is built.
        DbLockHelper.updateBySet(new Update(SiteSetting.class)
                .set("blockOpenApp=?", blockOpenApp ? 1 : 0)
                .where("id=?", getSiteSetting(site).getId())
        );
    }

    public static void setBlockOpenTab(String site, boolean blockOpenTab) {
        DbLockHelper.updateBySet(new Update(SiteSetting.class)
                .set("blockOpenTab=?", blockOpenTab ? 1 : 0)
                .where("id=?", getSiteSetting(site).getId())
        );
    }
}
