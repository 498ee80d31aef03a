package com.jalriro.common.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window setup shared by every screen.
 */
public final class ActivityUtils {

    /**
     * The window shrinks above the soft keyboard, so focused inputs stay visible.
     */
    public static void setup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getColor(colorRes));
    }
}
