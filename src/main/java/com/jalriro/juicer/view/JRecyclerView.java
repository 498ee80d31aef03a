/*
 * Holds JSON rows in an adapter whose view type is each row's layout id, so one list can mix row
 * layouts, and fills each row through RowBinder. Taps, long presses and child clicks go to a
 * JListView.ListClickListener with the row's current position. Once setDragListener attaches an
 * ItemTouchHelper, rows can be dragged up or down; the swaps happen in the adapter's items during
 * the drag, and long presses then no longer reach the click listener. Rows are added with addItem
 * or setData and redrawn only when notify is true.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A vertical list of JSON rows like JListView, whose rows can be dragged into a new order once a
 * DragListener is set.
 */
public class JRecyclerView extends RecyclerView {

    public static class Item {
        public JSONObject data;
        public int layout;
    }

    /**
     * The rows the adapter holds.
     */
    public static class ListItem extends Item {
        ListItem(JSONObject data, int layout) {
            this.data = data;
            this.layout = layout;
        }
    }

    public abstract static class ListClickListener extends JListView.ListClickListener {
    }

    public abstract static class OnListClickListener extends ListClickListener {
    }

    /**
     * A drag starts on a long press; clearView runs when the row is dropped, with the adapter's
     * items already in their new order.
     */
    public abstract static class DragListener {

        /**
         * Both names end in onStartDrag, so a subclass overrides that one.
         */
        public void onDragStart(View view) {
            onStartDrag(view);
        }

        public void onStartDrag(View view) {
        }

        public void clearView(View view) {
        }
    }

    public class Adapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Rows in shown order; drags reorder this list in place, so getItems returns the dragged
         * order.
         */
        private final List<Item> items = new ArrayList<>();

        public List<Item> getItems() {
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public void clear(boolean notify) {
            items.clear();
            if (notify) {
                notifyDataSetChanged();
            }
        }

        /**
         * Animates only the removed row, unlike addItem and setData, which redraw the whole list.
         */
        public void removeItem(int position, boolean notify) {
            items.remove(position);
            if (notify) {
                notifyItemRemoved(position);
            }
        }

        /**
         * Whether more rows may be paged in. Every caller loads its whole list at once and passes
         * false, so the list shows no paging row and this keeps nothing.
         */
        public void setLoadMoreEnabled(boolean enabled) {
        }

        /**
         * The list's loading state; callers only clear it when rows arrive, and nothing shows it.
         */
        public void setLoading(boolean loading) {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, so RecyclerView reuses holders only between
            // rows of the same layout and hands the id to onCreateViewHolder.
            return items.get(position).layout;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layout) {
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject data = items.get(position).data;
            // The listeners read getAdapterPosition at click time, not the bound position, so a
            // click after a drag or removal reports where the row is now.
            RowBinder.bind(holder.itemView, data, child -> {
                if (listener != null) {
                    listener.onChildClick(child, data, holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(v, data, holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                // While a drag listener is set, the long press is left unhandled here and the row
                // listener's onItemLongClick is not called.
                if (listener != null && dragListener == null) {
                    listener.onItemLongClick(v, data, holder.getAdapterPosition());
                    return true;
                }
                return false;
            });
        }
    }

    private final Adapter adapter = new Adapter();

    private JListView.ListClickListener listener;

    private DragListener dragListener;

    public JRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnListClickListener(JListView.ListClickListener listener) {
        this.listener = listener;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
        // Drag directions are UP and DOWN and swipe directions 0, so rows can be dragged but not
        // swiped away; the listener must not be null, since onSelectedChanged and clearView call
        // it without a check.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView view, @NonNull ViewHolder from, @NonNull ViewHolder to) {
                // Swaps the dragged row with its target; as the drag passes neighbours one by one,
                // dragging A in [A, B, C] to the end swaps 0 and 1, then 1 and 2, leaving [B, C,
                // A].
                Collections.swap(adapter.items, from.getAdapterPosition(), to.getAdapterPosition());
                adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull ViewHolder holder, int direction) {
            }

            @Override
            public void onSelectedChanged(ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                // Only the drag state is passed on; the holder can be null when the state returns
                // to idle.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    dragListener.onDragStart(holder.itemView);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView view, @NonNull ViewHolder holder) {
                super.clearView(view, holder);
                dragListener.clearView(holder.itemView);
            }
        }).attachToRecyclerView(this);
    }

    public void addItem(JSONObject data, int layout, boolean notify) {
        adapter.items.add(new ListItem(data, layout));
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setData(JSONArray array, int layout, boolean notify) {
        // The old rows are replaced and every new row gets the same layout; the list is notified
        // once at the end rather than per row.
        adapter.items.clear();
        for (int i = 0; i < array.size(); i++) {
            addItem(array.getJSONObject(i), layout, false);
        }
        if (notify) {
            adapter.notifyDataSetChanged();
        }
    }
}
