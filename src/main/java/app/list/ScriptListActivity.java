/*
 * Lists the saved scripts and lets the user open one for editing, start a new one, or delete one
 * after confirmation. The list is rebuilt from Script.getList() on create, on every resume and
 * after each delete. Each script becomes a row by serializing it to JSON.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.Script;

import java.util.List;

public final class ScriptListActivity extends BaseActivity {
    private JListView listView;

    public static void start(Context context) {
        Intent intent = BaseActivity.createIntent(context, ScriptListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.LAYOUT_ACTIVITY_SCRIPT_LIST);
        // The script layout reuses the media list's list and empty-view ids.
        listView = findViewById(ViewIds.VIEW_MEDIA_LIST_LIST_VIEW);
        listView.setEmptyView(getView(ViewIds.VIEW_MEDIA_LIST_EMPTY));
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                ScriptEditActivity.start(getActivity(), item.getLongValue("id"));
            }

            @Override
            public void onItemChildClick(View view, JSONObject item, int position) {
                DialogHelper.showConfirm(getActivity(), "Delete this script?", (confirm) -> {
                    if (confirm) {
                        Script.delete(item.getLongValue("id"));
                        loadScripts();
                    }
                });
            }
        });

        loadScripts();
    }

    private void loadScripts() {
        // Clears before refilling, so the rebuilds on resume and after a delete do not duplicate
        // rows.
        listView.getAdapter().clear(false);

        List<Script> scripts = Script.getList();
        scripts.forEach((script) -> {
            addScript(script);
        });
        listView.getAdapter().notifyDataSetChanged();
    }

    private void addScript(Script script) {
        // Round-tripping through JSON turns the script's serialized fields into the keys the row
        // layout and click handlers read, such as id.
        JSONObject object = JSON.parseObject(JSON.toJSONString(script));
        listView.addItem(object, LayoutIds.LAYOUT_ACTIVITY_SCRIPT_LIST_ITEM, false);
    }

    /**
     * Takes a View so it can serve as a click handler; starts the editor with id 0.
     */
    public void adScript(View v) {
        ScriptEditActivity.start(getActivity(), 0L);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads so that scripts changed in the editor show up when the user returns.
        loadScripts();
    }

}
