/*
 * Shows the common ad-block rules as a list. onCreate inflates the layout, then loads the rule
 * text off the UI thread through AsyncTaskUtil with no progress dialog. When the text arrives,
 * each non-empty line that does not start with '#' becomes one list item whose 'url' field holds
 * the line. The list is then cleared and refilled in one step, and the static getListView accessor
 * lets the anonymous task reach the private list field.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.AdblockRule;

import org.apache.commons.lang3.StringUtils;

import app.R;
import app.base.BaseActivity;

public final class AdblockRuleActivity extends BaseActivity {

	private JListView listView;

	public static void start(Context context) {
		Intent intent = BaseActivity.createIntent(context, AdblockRuleActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adblock_rule_main);
		listView = getView(R.id.dir_list_view, JListView.class);
		AsyncTaskUtil.TaskOptions options = new AsyncTaskUtil.TaskOptions();
		options.showDialog = false;
		AsyncTaskUtil.execute(getActivity(), options, new AsyncTaskUtil.BackgroundTask() {

			@Override
			public Object doInBackground(AsyncTaskUtil.TaskRunner tr) {
				return AdblockRule.getCommonRules(AdblockRuleActivity.this.getContext());
			}

			@Override
			public void onResult(Object data) {
				String text = (String) data;
				JSONArray arr = new JSONArray();
				// Example: the text "#comment\n\nfoo.com" yields one item, {url: "foo.com"},
				// because the blank line and the '#' line are skipped.
				for (String line : text.split("\n")) {
					if (StringUtils.isNotEmpty(line) && !line.startsWith("#")) {
						JSONObject item = new JSONObject();
						item.put("url", line);
						arr.add(item);
					}
				}
				getListView(AdblockRuleActivity.this).getAdapter().clear(false);
				getListView(AdblockRuleActivity.this).addItems(arr, R.layout.rule_list_item,
						true);
			}

		});
	}

	static JListView getListView(AdblockRuleActivity activity) {
		return activity.listView;
	}

}
