/*
 * Lists the stored mini apps in a JRecyclerView. It rebuilds the list on every onResume, so edits
 * made in other screens show up. Each row is the MiniApp serialized to JSON, plus a formatted
 * "size" and an "icon". A tap opens the detail screen by the row's id. After a drag ends, every
 * app's sortValue is rewritten to match its new position.
 */
package app.miniapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.TextUtil;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.module.miniapp.MiniApp;

import app.res.AppLayoutIds;
import app.res.AppViewIds;

import app.base.BaseActivity;
import app.miniapp3.MiniAppRepo;

/**
 * 应用列表
 */
public final class AppListActivity extends BaseActivity {
    private JRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayoutIds.appList);
        recyclerView = getView(AppViewIds.list, JRecyclerView.class);
        recyclerView.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject item, int position) {
                // The id comes from the serialized MiniApp, so it relies on that field being
                // written as "id".
                final var appId = item.getLongValue("id");
                AppDetailActivity.start(getActivity(), appId);
            }
        });
        recyclerView.setDragListener(new JRecyclerView.DragListener() {
            @Override
            public void onDragStart(View view) {//开始拖动

            }

            @Override
            public void clearView(View view) {//停止拖动
                // Every item is renumbered and saved on each drop, not just the moved one. For
                // example, rows A, C, B after a drag get A=1, C=2, B=3.
                int order = 1;
                for (var item : recyclerView.getAdapter().getItems()) {
                    final var miniApp = MiniAppRepo.findById(item.data.getLongValue("id"));
                    miniApp.sortValue = order;
                    miniApp.save();
                    order++;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadApps();
    }

    private void reloadApps() {
        final var array = new JSONArray();
        MiniAppRepo.findAll().forEach(app -> addAppItem(array, app));
        // The whole repository is loaded at once, so paging is turned off.
        recyclerView.getAdapter().setLoadMoreEnabled(false);
        recyclerView.setData(array, AppLayoutIds.appListItem, true);
    }

    private void addAppItem(JSONArray array, MiniApp miniApp) {
        final var json = JSON.parseObject(JSON.toJSONString(miniApp));
        // The shown size is data bytes plus cache bytes, formatted as one value.
        json.put("size", TextUtil.formatSize(miniApp.queryDataSize(getContext()) + miniApp.queryCacheSize(getContext())));
        json.put("icon", miniApp.queryIcon(getContext()));
        array.add(json);
    }

    public static void launch(Context context) {
        context.startActivity(BaseActivity.createIntent(context, AppListActivity.class));
    }

    /**
     * Opens the create screen with both arguments null; the public (View) signature fits a layout
     * click handler.
     */
    public void addApp(View v) {
        CreateAppActivity.start(getActivity(), null, null);
    }
}
