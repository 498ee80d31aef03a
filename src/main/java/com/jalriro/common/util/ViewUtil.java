package com.jalriro.common.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * View tree helpers.
 */
public final class ViewUtil {

    /**
     * Takes child out of parent; then runs after, when given.
     */
    public static void removeFromParent(ViewGroup parent, View child, Runnable after) {
        if (parent != null) {
            parent.removeView(child);
        }
        if (after != null) {
            after.run();
        }
    }
}
