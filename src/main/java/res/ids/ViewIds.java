/*
 * Holds the view ids that the activities pass to getView in order to find widgets in their
 * layouts. The fields are public static and not final.
 */
package res.ids;

public final class ViewIds {
    public static int id2131362638 = 2131362638;
    public static int id2131362654 = 2131362654;
    public static int taskTypeView = 2131362681;
    public static int urlInput = 2131362739;
    public static int id2131362745 = 2131362745;
    public static int id2131362746 = 2131362746;
    /**
     * TaskFilesActivity reads this view's text as the audio codec for forceMerge.
     */
    public static int titleView = 2131361909;
    public static int id2131361910 = 2131361910;
    public static int id2131361911 = 2131361911;
    public static int id2131361912 = 2131361912;
    public static int id2131361942 = 2131361942;
    public static int pathView = 2131362084;
    public static int sizeView = 2131362188;
    public static int fileNameInput = 2131362189;
    public static int id2131362196 = 2131362196;
    public static int headersInput = 2131362239;
    public static int headersView = 2131362240;
    public static int listView = 2131362297;
    public static int id2131362300 = 2131362300;
    public static int localOptionsRow = 2131362307;
    public static int locationView = 2131362309;
    public static int logView = 2131362310;
    public static int typeView = 2131362341;
    public static int id2131362353 = 2131362353;
    /**
     * The parallel switch and its two rows are shown or hidden together by AddDownloadActivity's
     * enableParallel flag.
     */
    public static int parallelSwitch = 2131362490;
    public static int parallelOptionsRow = 2131362491;
    public static int parallelCountRow = 2131362492;
    public static int id2131362502 = 2131362502;
    public static int id2131362507 = 2131362507;
    public static int id2131362533 = 2131362533;
    public static int id2131362585 = 2131362585;
    public static int id2131362586 = 2131362586;
}
