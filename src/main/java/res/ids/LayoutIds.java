/*
 * Holds layout resource ids as public static ints. The activities pass them to setContentView, and
 * TaskFilesActivity gives layoutTaskFileItem to each file row it adds.
 */
package res.ids;

public final class LayoutIds {
    public static int layoutTaskFiles = 2131558524;
    public static int layoutTaskFileItem = 2131558525;
    public static int layout2131558526 = 2131558526;
    public static int layoutLog = 2131558527;
    public static int layoutAddDownload = 2131558528;
    public static int layout2131558529 = 2131558529;
    public static int layout2131558530 = 2131558530;
    public static int layout2131558531 = 2131558531;
    public static int layout2131558532 = 2131558532;
    public static int layout2131558533 = 2131558533;
    public static int layout2131558534 = 2131558534;
    public static int layout2131558535 = 2131558535;
    public static int layout2131558536 = 2131558536;
    public static int layout2131558537 = 2131558537;
    public static int layout2131558538 = 2131558538;
}
