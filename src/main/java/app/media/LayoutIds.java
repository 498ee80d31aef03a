/*
 * Holds layout ids as public static, non-final ints: three raw numbers and two read from R.layout.
 */
package app.media;

import app.R;

public final class LayoutIds {
    public static int first = 2131558467;
    public static int second = 2131558468;
    public static int third = 2131558469;
    public static int castDialog = R.layout.cast_dialog;
    public static int deviceItem = R.layout.cast_device_item;
}
