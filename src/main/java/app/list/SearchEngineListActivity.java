/*
 * Lists the stored search engines and offers a menu per row to make one current, edit it or delete
 * it. Each entity is copied into JSON with an icon and a boolean current flag for the row layout.
 * The list is rebuilt on every resume, which also covers the first display and changes made in the
 * edit screen.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.base.BaseActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.SearchEngine;

import java.util.List;

public final class SearchEngineListActivity extends BaseActivity {

    private JListView engineList;

    private void loadEngines() {
        engineList.getAdapter().clear(false);
        List<SearchEngine> list = SearchEngine.getList();
        JSONObject item;
        for (SearchEngine searchEngine : list) {
            // Each entity is serialized to JSON, then the icon resource and a boolean current flag
            // are added for the item layout.
            item = JSON.parseObject(JSON.toJSONString(searchEngine));
            item.put("icon", searchEngine.getIconRes());
            // The stored int becomes a boolean; deleteEngine reads it back to refuse deleting the
            // current engine.
            item.put("isCurrent", searchEngine.isCurrent == 1);
            engineList.addItem(item, LayoutIds.searchEngineItem, false);
        }
        engineList.getAdapter().notifyDataSetChanged();
    }

    public static void start(Context context) {
        Intent intent = BaseActivity.createIntent(context, SearchEngineListActivity.class);
        context.startActivity(intent);
    }

    public void add(View view) {
        // Id 0 makes the edit screen add a new engine.
        SearchEngineEditActivity.start(getActivity(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.searchEngineList);
        engineList = findViewById(ViewIds.list);
        engineList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject jsonObject, int index) {
                long id = jsonObject.getLongValue("id");
                int canDelete = jsonObject.getIntValue("canDelete");
                // The menu is anchored to the row's "more" view, not to the whole row.
                DialogHelper.MenuBuilder menuBuilder = DialogHelper.createMenu(getActivity(), view.findViewById(ViewIds.more));
                menuBuilder.addItem(getString(StringIds.setCurrent), () -> setCurrentEngine(id));
                // Built-in engines can only be selected, not edited or deleted
                if (canDelete > 0) {
                    menuBuilder.addItem(getString(StringIds.edit), () -> editEngine(id));
                    menuBuilder.addItem(getString(StringIds.delete), () -> deleteEngine(jsonObject, id));
                }
                menuBuilder.show();
            }

            private void setCurrentEngine(long id) {
                SearchEngine.setCurrent(id);
                // Reloading moves the current marker to the chosen row.
                loadEngines();
            }

            private void editEngine(long id) {
                SearchEngineEditActivity.start(getActivity(), id);
            }

            private void deleteEngine(JSONObject jsonObject, long id) {
                // The current engine cannot be deleted; the user must make another one current
                // first.
                if (jsonObject.getBooleanValue("isCurrent")) {
                    Toast.makeText(getContext(), "this is current search engine", Toast.LENGTH_SHORT).show();
                } else {
                    SearchEngine.delete(id);
                    loadEngines();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate loads nothing, so this call also fills the list the first time.
        loadEngines();
    }
}
