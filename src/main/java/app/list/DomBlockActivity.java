/*
 * Lists the element-selector blocks stored for one host, which start passes in the 'host' intent
 * extra. Each DomBlock is turned into a JSON item by serializing and reparsing it, and a formatted
 * 'time' field is added. Items are added without a refresh each, followed by one
 * notifyDataSetChanged. Adding a selector goes through AdActions.runAction to an input dialog
 * handled by AddSelectorCallback, and row menus are handled by DomBlockItemListener. Both reach
 * back through the static getHost and refreshList accessors.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DateUtil;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.DomBlock;

import app.R;
import app.net.AdActions;
import app.base.BaseActivity;

public final class DomBlockActivity extends BaseActivity {

	private String host;
	private JListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dom_block_main);
		host = getIntent().getStringExtra("host");
		getView(R.id.hint_host, TextView.class).setText("element selector for host " + host);
		listView = findViewById(R.id.dir_list_view);
		listView.setOnListClickListener(new DomBlockItemListener(this));
		loadDomBlocks();
	}

	private void loadDomBlocks() {
		// Clearing first means a reload after an add, edit or delete replaces the rows rather than
		// appending to them.
		listView.getAdapter().clear(false);
		for (DomBlock db : DomBlock.getDomBlockList(host)) {
			JSONObject item = JSON.parseObject(JSON.toJSONString(db));
			item.put("time", DateUtil.format(db.createTime, "yyyy-MM-dd HH:mm"));
			listView.addItem(item, R.layout.dom_block_item, false);
		}
		listView.getAdapter().notifyDataSetChanged();
	}

	public static void start(Context context, String host) {
		Intent intent = BaseActivity.createIntent(context, DomBlockActivity.class);
		intent.putExtra("host", host);
		context.startActivity(intent);
	}

	private void openSelectorDialog() {
		DialogHelper.showInputDialog(getActivity(), "Document element selector", null, new AddSelectorCallback(this));
	}

	static String getHost(DomBlockActivity activity) {
		return activity.host;
	}

	static void refreshList(DomBlockActivity activity) {
		activity.loadDomBlocks();
	}

	public void addRule(View v) {
		AdActions.runAction(getActivity(), () -> openSelectorDialog());
	}

}
