/*
 * Decides whether a URL should be blocked by matching it against an in-memory word tree built from
 * two sources: the common rule text from ScriptStore and the user rules stored in this table. init
 * clears and rebuilds the tree, and every method that adds, deletes or clears user rules calls it
 * afterwards, so the tree follows the table. The public methods all synchronize on the class, so
 * canBlock never sees a tree that init is halfway through rebuilding. Rules and URLs pass through
 * the same character mapping before they reach the tree.
 */
package com.jalriro.tincat.entity;

import android.content.Context;

import app.browser.menu.ScriptStore;

import cn.hutool.dfa.WordTree;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.jalriro.common.util.DbLockHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

//广告过滤规则
@Table(name = "t_adblock_rule")
public final class AdblockRule extends Model {

    public static final int Sort_Rule_Asc = 1;
    public static final int Sort_Date_Desc = 2;

    /**
     * Shared by canBlock and init. It holds the mapped rule strings, not the raw rules.
     */
    private final static WordTree Rules = new WordTree();

    @Column(name = "rule")
    public String rule;

    @Column(name = "pageUrl")
    public String pageUrl;

    @Column(name = "pageTitle")
    public String pageTitle;

    //判断此url是否可屏蔽
    public static synchronized boolean canBlock(String url) {
        // match yields the first rule found inside the mapped URL, or nothing. Any non-empty
        // result therefore means some rule occurs as a substring of the URL.
        return StringUtils.isNotEmpty(Rules.match(skipStopChar(url)));
    }

    //新增自定义规则
    public static synchronized void addUserRule(Context context, String rule, String pageUrl, String pageTitle) {
        if (StringUtils.isEmpty(pageTitle)) {
            pageTitle = "unknown";
        }
        if (StringUtils.isEmpty(pageUrl)) {
            pageUrl = "";
        }
        AdblockRule obj = new AdblockRule();
        obj.rule = rule;
        obj.pageUrl = pageUrl;
        obj.pageTitle = pageTitle;
        DbLockHelper.insert(obj);

        init(context);
    }

    //删除用户所有规则
    public static synchronized void clearUserRule(Context context) {
        DbLockHelper.delete(new Delete()
                .from(AdblockRule.class)
                .where("1=1")
        );

        init(context);
    }

    //删除自定义规则
    public static synchronized void deleteUserRule(Context context, long id) {
        DbLockHelper.delete(new Delete()
                .from(AdblockRule.class)
                .where("id=?", id)
        );

        init(context);
    }

    //获取通用规则
    public static synchronized String getCommonRules(Context context) {
        return ScriptStore.getAdblockRule(context);
    }

    //获取用户自定义规则
    public static synchronized List<AdblockRule> getUserRules(int sort) {
        // Any sort value other than the two constants falls through to an empty list.
        if (sort == Sort_Rule_Asc) {
            return DbLockHelper.select(new Select()
                    .from(AdblockRule.class)
                    .orderBy("rule asc")
            );
        } else if (sort == Sort_Date_Desc) {
            return DbLockHelper.select(new Select()
                    .from(AdblockRule.class)
                    .orderBy("id desc")
            );
        }

        return new LinkedList<>();
    }

    //初始化
    public static synchronized void init(Context context) {
        Rules.clear();

        String commonRules = ScriptStore.getAdblockRule(context);

        // Common rules come one per line, and blank lines and lines starting with # are skipped.
        // User rules are added as stored, without that filtering.
        for (String rule : commonRules.split("\n")) {
            if (StringUtils.isNotEmpty(rule) && !rule.startsWith("#")) {
                Rules.addWord(skipStopChar(rule));
            }
        }

        for (AdblockRule entity : getUserRules(Sort_Rule_Asc)) {
            Rules.addWord(skipStopChar(entity.rule));
        }
    }

    //跳过停用词
    private static String skipStopChar(String url) {
        // Example: "a-b.com/x" becomes "a横b点com斜x". Rules and URLs must use this same mapping, or
        // a rule containing these marks would no longer match.
        return url.replace(".", "点")
                .replace(":", "冒")
                .replace("/", "斜")
                .replace("?", "问")
                .replace("-", "横")
                .replace("_", "下");
    }
}
