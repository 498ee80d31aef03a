package com.jalriro.common.util;

import android.content.Context;

/**
 * Conversions between screen units.
 */
public final class UnitUtils {

    /**
     * Pixels in density-independent pixels, truncated toward zero (a negative distance stays
     * negative).
     */
    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }
}
