/*
 * Inflates the layout once with no parent and looks views up under that root. findTypedView casts
 * with Class.cast: a missing id gives null, and a view of another type throws ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * An inflated layout and the views in it.
 */
public class LayoutBinder {

    private final View root;

    public LayoutBinder(Context context, int layout) {
        root = LayoutInflater.from(context).inflate(layout, null);
    }

    public View getRoot() {
        return root;
    }

    public View findView(int id) {
        return root.findViewById(id);
    }

    public <T> T findTypedView(int id, Class<T> type) {
        return type.cast(root.findViewById(id));
    }
}
