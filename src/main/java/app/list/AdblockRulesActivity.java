/*
 * Shows the user's saved ad-block rules as a list. The user can read a rule's details, delete one
 * rule, delete all of them or change the sort order. onCreate binds the list, installs the click
 * handling and does the first load. Every later change (delete, clear all, new sort) ends by
 * calling loadRules, which rebuilds the whole list from AdblockRule.getUserRules. The sortOrder
 * field is the only state that the menu handlers and loadRules share.
 */
package app.list;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.UriHelper;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.AdblockRule;

import org.apache.commons.lang3.StringUtils;

import constants.LayoutIds;
import constants.ViewIds;
import app.base.BaseActivity;

public final class AdblockRulesActivity extends BaseActivity {

    private JListView rulesList;
    // 1 = name ascending, 2 = date descending
    private int sortOrder = 2;

    /**
     * Rebuilds the list from scratch. Each rule becomes a JSON object with keys id, domain,
     * pageUrl, pageTitle and rule; the item layout and both click handlers read these keys back.
     * Paging is switched off because the whole set is passed in one call. The rule texts are also
     * joined with newlines and written to the debug log.
     */
    private void loadRules() {
        rulesList.getAdapter().setHasMore(false);
        StringBuilder sb = new StringBuilder();
        JSONArray array = new JSONArray();
        for (AdblockRule rule : AdblockRule.getUserRules(sortOrder)) {
            JSONObject object = new JSONObject();
            object.put("id", rule.getId());
            object.put("domain", "add from " + UriHelper.parse(rule.pageUrl).getHost());
            object.put("pageUrl", rule.pageUrl);
            // A title equal to the URL carries no extra information, so "unknown" is shown
            // instead. StringUtils.equals is null-safe, so a rule where both values are null also
            // gets "unknown".
            if (StringUtils.equals(rule.pageTitle, rule.pageUrl)) {
                object.put("pageTitle", "unknown");
            } else {
                object.put("pageTitle", rule.pageTitle);
            }
            object.put("rule", rule.rule);
            array.add(object);
            sb.append(rule.rule);
            sb.append("\n");
        }

        rulesList.setData(array, LayoutIds.item_adblock_rule, true);
        Log.d("AdblockRulesActivity", sb.toString());
    }

    /**
     * Runs as the confirm dialog's callback. Only a positive answer deletes every user rule and
     * then reloads the now empty list.
     */
    private void onClearConfirmed(Boolean ok) {
        if (ok) {
            AdblockRule.clearUserRule(getContext());
            loadRules();
        }
    }

    /**
     * The field is set before the reload because loadRules reads sortOrder to choose the order of
     * the query.
     */
    private void sortByNameAscending() {
        sortOrder = 1;
        loadRules();
    }

    private void sortByDateDescending() {
        sortOrder = 2;
        loadRules();
    }

    public static void launch(Context context) {
        context.startActivity(BaseActivity.createIntent(context, AdblockRulesActivity.class));
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is not used.
     */
    public void clearAll(View view) {
        DialogHelper.confirm(getActivity(), "Delete all block rules?", this::onClearConfirmed);
    }

    public void defaultRules(View view) {
        AdblockRuleActivity.start(getActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_adblock_rules);
        rulesList = getView(ViewIds.rules_list, JListView.class);
        rulesList.setOnListClickListener(new JListView.OnListClickListener() {
            // Looks up the rule to delete by the "id" key that loadRules stored, then reloads so
            // the removed row disappears.
            private void onDeleteConfirmed(JSONObject item, Boolean ok) {
                if (ok) {
                    AdblockRule.deleteUserRule(getContext(), item.getLongValue("id"));
                    loadRules();
                }
            }

            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                String rule = item.getString("rule");
                String title = item.getString("pageTitle");
                String url = item.getString("pageUrl");
                // The title shown here is already the "unknown" value where loadRules replaced it.
                DialogHelper.alert(getActivity(), "Rule\n" + rule + "\n\nTitle\n" + title + "\n\nPage\n" + url);
            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                // Only the remove button inside a row starts a delete; clicks on any other child
                // view are ignored.
                if (view.getId() == ViewIds.rule_remove) {
                    DialogHelper.confirm(getActivity(), "Delete this rule?", ok -> onDeleteConfirmed(data, ok));
                }
            }
        });
        // Loads only after the click listener is installed, so the first rows drawn can already
        // respond to taps.
        loadRules();
    }

    public void sort(View view) {
        DialogHelper.MenuBuilder menu = DialogHelper.actionSheet(getActivity(), view);
        menu.addItem("Name Ascending", this::sortByNameAscending);
        menu.addItem("Date Descending", this::sortByDateDescending);
        menu.show();
    }
}
