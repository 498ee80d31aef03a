/*
 * Holds drawable resource ids as public static int fields.
 */
package res.ids;

public final class DrawableIds {
    public static int drawable2131231017 = 2131231017;
    public static int drawable2131231018 = 2131231018;
    public static int drawable2131231019 = 2131231019;
    public static int drawable2131231024 = 2131231024;
}
