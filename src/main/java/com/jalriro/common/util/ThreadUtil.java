package com.jalriro.common.util;

import android.app.Activity;

/**
 * Runs work on an activity's UI thread.
 */
public final class ThreadUtil {

    /**
     * Nothing runs when the activity is null, finishing or destroyed.
     */
    public static void runOnUi(Activity activity, Runnable task) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(task);
        }
    }

    public static void runOnUiThread(Activity activity, Runnable task) {
        runOnUi(activity, task);
    }
}
