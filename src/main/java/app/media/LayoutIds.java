package app.media;

public final class LayoutIds {
    /**
     * These are non-final ints, so they cannot serve as switch case labels.
     */
    public static int first = 2131558467;
    public static int second = 2131558468;
    public static int third = 2131558469;
}
