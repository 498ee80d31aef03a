/*
 * Hides the soft keyboard of the focused view, or focuses an input and asks for the keyboard.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public final class KeyboardUtil {

    public abstract static class Callback {
        public abstract void onDone();
    }

    /**
     * Hides the keyboard of the focused view; callback, when given, runs afterwards.
     */
    public static void hide(Activity activity, Callback callback) {
        // With no focused view nothing is hidden, yet the callback still runs, at once and on this
        // thread.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        if (callback != null) {
            callback.onDone();
        }
    }

    public static void show(Activity activity, View input) {
        // showSoftInput works on a focused view, so focus comes first; SHOW_IMPLICIT lets the
        // system decline.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}
