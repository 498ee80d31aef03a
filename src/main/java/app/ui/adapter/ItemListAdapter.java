/*
 * Base list adapter that keeps its items in a LinkedList and leaves the row views to subclasses.
 * Every method locks on the adapter. The notifyChange flag lets callers make several changes and
 * then refresh the list once.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class ItemListAdapter<E> extends BaseAdapter {

    protected Context context;

    protected List<E> items;

    protected LayoutInflater inflater;

    public ItemListAdapter(Context context) {
        this.context = context;
        this.items = new LinkedList<>();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public synchronized void add(E item, boolean notifyChange) {
        items.add(item);
        if (notifyChange) {
            this.notifyDataSetChanged();
        }
    }

    public synchronized void addAll(List<E> items, boolean notifyChange) {
        this.items.addAll(items);
        if (notifyChange) {
            this.notifyDataSetChanged();
        }
    }

    public synchronized void clear(boolean notifyChange) {
        this.items.clear();
        if (notifyChange) {
            this.notifyDataSetChanged();
        }
    }

    public synchronized List<E> getItems() {
        // Returns the live list, not a copy, so changes made through it skip both the lock and the
        // change notification.
        return this.items;
    }

    @Override
    public synchronized int getCount() {
        return this.items.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        if (this.items.size() > position) {
            return this.items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public synchronized long getItemId(int position) {
        // The id is just the position, so an id does not stay with its item when the list changes.
        return position;
    }
}
