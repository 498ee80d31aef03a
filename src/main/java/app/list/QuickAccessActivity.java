/*
 * Shows the quick-access entries in a draggable recycler list. loadQuickAccess clears the adapter,
 * converts each QuickAccess to a JSON item, substitutes the default icon resource when 'icon' is
 * empty, and refreshes once at the end. When a drag ends, clearView writes the current row order
 * back as sort values starting at 1. Clicks go to QuickAccessItemListener, which calls refreshList
 * after each edit.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.entity.QuickAccess;

import org.apache.commons.lang3.StringUtils;

import app.R;
import app.base.BaseActivity;

public class QuickAccessActivity extends BaseActivity {

	private JRecyclerView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_access);
		listView = findViewById(R.id.dir_list_view);
		listView.setDragListener(new JRecyclerView.DragListener() {

			@Override
			public void onStartDrag(View holder) {
			}

			@Override
			public void clearView(View holder) {
				// Example: after a drag, rows with ids 7, 3 and 5 get sort values 1, 2 and 3 in
				// that order; every row is rewritten, not just the moved one.
				int sort = 1;
				for (JRecyclerView.Item item : getListView(QuickAccessActivity.this).getAdapter().getItems()) {
					QuickAccess.updateSort(item.data.getLongValue("id"), sort++);
				}
			}

		});
		listView.setOnListClickListener(new QuickAccessItemListener(this));
		loadQuickAccess();
	}

	private void loadQuickAccess() {
		listView.getAdapter().clear(false);
		for (QuickAccess qa : QuickAccess.getQuickAccessList()) {
			JSONObject item = JSON.parseObject(JSON.toJSONString(qa));
			if (StringUtils.isEmpty(item.getString("icon"))) {
				item.put("icon", R.drawable.default_icon);
			}
			listView.addItem(item, R.layout.quick_access_item, false);
		}
		listView.getAdapter().notifyDataSetChanged();
	}

	public static void start(Context context) {
		Intent intent = BaseActivity.createIntent(context, QuickAccessActivity.class);
		context.startActivity(intent);
	}

	static JRecyclerView getListView(QuickAccessActivity activity) {
		return activity.listView;
	}

	static void refreshList(QuickAccessActivity activity) {
		activity.loadQuickAccess();
	}

}
