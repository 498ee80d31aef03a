/*
 * Converts dp to pixels by the screen density, rounded to nearest: 10 dp at density 2.75 gives 28.
 */
package com.jalriro.common.util;

import android.content.Context;

/**
 * Screen measures.
 */
public final class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
