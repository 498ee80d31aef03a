package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * A menu page: the layout inflated into a frame.
 */
public class MenuLayout extends FrameLayout {

    public MenuLayout(Context context, int layout) {
        super(context);
        LayoutInflater.from(context).inflate(layout, this, true);
    }
}
