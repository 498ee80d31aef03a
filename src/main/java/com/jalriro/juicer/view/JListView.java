package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A list of JSON rows, each shown with its own row layout (see RowBinder for how keys reach the
 * row's views).
 */
public class JListView extends ListView {

    /**
     * One row: its data and the layout that shows it.
     */
    public static class ListItem {
        public JSONObject data;
        public int layout;

        public ListItem(JSONObject data, int layout) {
            this.data = data;
            this.layout = layout;
        }
    }

    /**
     * Row taps, long presses and taps on a row's clickable children. Each event has several names
     * among the callers; a subclass overrides the one it uses.
     */
    public abstract static class ListClickListener {

        public void onItemClick(View view, JSONObject data, int position) {
            onClick(view, data, position);
        }

        public void onClick(View view, JSONObject data, int position) {
            onListClick(view, data, position);
        }

        public void onListClick(View view, JSONObject data, int position) {
        }

        public void onChildClick(View view, JSONObject data, int position) {
            onItemChildClick(view, data, position);
        }

        public void onItemChildClick(View view, JSONObject data, int position) {
        }

        public void onItemLongClick(View view, JSONObject data, int position) {
        }
    }

    public abstract static class OnListClickListener extends ListClickListener {
    }

    public class Adapter extends BaseAdapter {

        private final List<ListItem> items = new ArrayList<>();

        // rows shown, or null for all; set by filter
        private List<ListItem> shown;

        public List<ListItem> getItems() {
            return items;
        }

        public List<JSONObject> getDataList() {
            List<JSONObject> list = new ArrayList<>();
            items.forEach(item -> list.add(item.data));
            return list;
        }

        public void clear(boolean notify) {
            items.clear();
            shown = null;
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public void clearData(boolean notify) {
            clear(notify);
        }

        /**
         * Whether more rows may be paged in. Every caller loads its whole list at once and passes
         * false, so the list shows no paging row and this keeps nothing.
         */
        public void setHasMore(boolean hasMore) {
        }

        private List<ListItem> rows() {
            return shown == null ? items : shown;
        }

        @Override
        public int getCount() {
            return rows().size();
        }

        @Override
        public ListItem getItem(int position) {
            return rows().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);
            View row = LayoutInflater.from(parent.getContext()).inflate(item.layout, parent, false);
            RowBinder.bind(row, item.data, child -> {
                if (listener != null) {
                    listener.onChildClick(child, item.data, position);
                }
            });
            return row;
        }
    }

    private final Adapter adapter = new Adapter();

    private ListClickListener listener;

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemClick(view, adapter.getItem(position).data, position);
            }
        });
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemLongClick(view, adapter.getItem(position).data, position);
            }
            return listener != null;
        });
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnListClickListener(ListClickListener listener) {
        this.listener = listener;
    }

    public void addItem(JSONObject data, int layout, boolean notify) {
        adapter.items.add(new ListItem(data, layout));
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    public void addData(JSONObject data, int layout, boolean notify) {
        addItem(data, layout, notify);
    }

    public void addItems(JSONArray array, int layout, boolean notify) {
        for (int i = 0; i < array.size(); i++) {
            addItem(array.getJSONObject(i), layout, false);
        }
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setData(JSONArray array, int layout, boolean notify) {
        adapter.clear(false);
        addItems(array, layout, notify);
    }

    /**
     * Shows only the rows the test accepts; empty text shows them all again.
     */
    public void filter(String text, Predicate<ListItem> test) {
        if (text == null || text.isEmpty()) {
            adapter.shown = null;
        } else {
            adapter.shown = new ArrayList<>();
            for (ListItem item : adapter.items) {
                if (test.test(item)) {
                    adapter.shown.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
