/*
 * Shows the browser's tabs as a swipeable list and reports the user's choices back through a
 * TabCallback set by start. The callback lives in a static field, so start must set it before the
 * activity is created. A creation without a callback finishes at once, and onDestroy clears the
 * field. Rows are JSON objects from getTabs with tabId and isCurrent. Closing a tab asks the
 * callback for the next tab id and moves the highlight to it, and every finish plays the same exit
 * animation.
 */
package com.jalriro.tincat.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JRecyclerView;

import org.apache.commons.lang3.StringUtils;

import res.AnimIds;
import res.Defaults;
import res.LayoutIds;
import res.ViewIds;

import app.base.BaseActivity;

public final class TabIndicatorActivity extends BaseActivity {

    /**
     * onCloseTab returns the id of the tab that becomes current; an empty value leaves the
     * highlight unchanged.
     */
    public static interface TabCallback {
        public void onNewTab(boolean incognito);
        public void onCloseAll();
        public JSONArray getTabs();
        public String onCloseTab(String tabId);
        public void onTabSelected(String tabId);
    }

    /**
     * Static, so only the callback from the most recent start call is kept, and any instance of
     * this activity shares it.
     */
    private static TabCallback callback;

    private JRecyclerView recyclerView;

    public static void start(Context context, TabCallback tabCallback) {
        callback = tabCallback;
        context.startActivity(new Intent(context, TabIndicatorActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activity_tab_indicator);

        overridePendingTransition(AnimIds.page_push_in, AnimIds.behind_pop_out_alpha);

        // A missing callback ends the activity before any listener that would call it is set up.
        if(callback == null){
            finish();
            return;
        }

        recyclerView = findViewById(ViewIds.recycler_view);
        recyclerView.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject object, int position) {
                // finish runs first and the selection is reported afterwards. The static callback
                // is still set then, because onDestroy has not run yet.
                finish();
                if(callback != null){
                    callback.onTabSelected(object.getString("tabId"));
                }
            }

            @Override
            public void onChildClick(View view, JSONObject object, int position) {
                if (view.getId() == ViewIds.list_item_close) {
                    //更新当前Tab
                    String closeTabId = object.getString("tabId");
                    closeTab(closeTabId);
                }
            }
        });
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        // Stacking from the end anchors a short list to the bottom of the screen.
        layoutManager.setStackFromEnd(true);

        // 添加 滑动/拖动 事件
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            // Drag flags are zero, so only left and right swipes are allowed and onMove's return
            // value has no effect.
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // 不允许拖动，只允许左右滑动
                int dragFlags = 0;
                int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped row's adapter position picks its tabId, and closeTab then removes
                // that row from the adapter.
                int adapterPosition = viewHolder.getAdapterPosition();
                String closeTabId = ((JRecyclerView.ListItem)recyclerView.getAdapter().getItems().get(adapterPosition)).data.getString("tabId");
                closeTab(closeTabId);
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A swipe past 20% of the row's width counts as a close.
                return 0.2f;
            }

            @Override
            public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                // Swipe animations last 100 ms.
                return 100;
            }
        });
        helper.attachToRecyclerView(recyclerView);

        loadTabItems();
    }

    private void loadTabItems(){
        // The current tab's row gets the selected background, written into the JSON objects
        // returned by getTabs before they are bound.
        JSONArray tabs = callback.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            JSONObject json = tabs.getJSONObject(i);
            if(json.getBooleanValue("isCurrent")){
                //当前选中页背景
                json.put("background", Defaults.selectedTabBackground);
            }
        }
        // Load-more is turned off because getTabs supplies the whole list at once.
        recyclerView.getAdapter().setLoadMoreEnabled(false);
        recyclerView.setData(tabs, LayoutIds.item_tab_indicator, true);
    }

    /**
     * Example: with rows A (current), B and C, closing A while the callback answers B removes A
     * and then marks B current with the highlight. If the callback answers empty, the highlights
     * stay as they were. A list left empty finishes the activity.
     */
    private void closeTab(String closeTabId){
        if(callback == null){
            finish();
            return;
        }
        //从callback查询出下一个tabId
        String nextTabId = callback.onCloseTab(closeTabId);
        //删除指定tabId的具体元素
        for (int i = 0; i < recyclerView.getAdapter().getItems().size(); i++) {
            String tabId = ((JRecyclerView.ListItem)recyclerView.getAdapter().getItems().get(i)).data.getString("tabId");
            // Only the first row with the matching id is removed.
            if(closeTabId.equals(tabId)){
                recyclerView.getAdapter().removeItem(i, true);
                break;
            }
        }
        if(recyclerView.getAdapter().isEmpty()){
            finish();
            return;
        }
        //下一个显示tab
        if(StringUtils.isNotEmpty(nextTabId)){
            //更新是否是当前选中tab
            for (int i = 0; i < recyclerView.getAdapter().getItems().size(); i++) {
                JSONObject json = ((JRecyclerView.ListItem)recyclerView.getAdapter().getItems().get(i)).data;
                String tabId = json.getString("tabId");
                boolean isCurrent = json.getBooleanValue("isCurrent");
                // The next tab is switched on, and any other row still marked current is switched
                // off; each change refreshes only its own row.
                if(tabId.equals(nextTabId) && !isCurrent){
                    //更新为当前选中tab
                    json.put("background", Defaults.selectedTabBackground);
                    json.put("isCurrent", true);
                    recyclerView.getAdapter().notifyItemChanged(i);
                }else if(isCurrent && !tabId.equals(nextTabId)){
                    json.put("background", null);
                    json.put("isCurrent", false);
                    recyclerView.getAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Finishes before calling onCloseAll; the callback is still set at that point.
     */
    public void closeAll(View view){
        finish();
        if (callback != null) {
            callback.onCloseAll();
        }
    }

    /**
     * Every exit path goes through here, so the reverse of the transition from onCreate always
     * plays.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AnimIds.behind_pop_out_alpha, AnimIds.page_push_out);
    }

    public void newTab(View view){
        finish();
        if (callback != null) {
            // Passes true only when the pressed view is the background-tab button; any other view
            // passes false.
            callback.onNewTab(ViewIds.btn_new_background_tab == view.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field drops the reference to the caller's callback once this screen
        // is destroyed.
        callback = null;
    }
}
