/*
 * Static aliases for layout resource ids from R, collected in one class.
 */
package app.res;

public final class Layouts {

	/**
	 * Each field takes its value from R when this class initializes and names the resource in
	 * camel case.
	 */
	public static int activitySecond = R.layout.activity_second;
	public static int activityThird = R.layout.activity_third;
	public static int activityVideoBg = R.layout.activity_video_bg;
	public static int adListItem = R.layout.ad_list_item;
	public static int barcodeResult = R.layout.barcode_result;
	public static int frameVideoPlayer = R.layout.frame_video_player;
	public static int jlistviewCell = R.layout.jlistview_cell;
	public static int jlistviewFrame = R.layout.jlistview_frame;
	public static int jlistviewFooter = R.layout.jlistview_footer;
	public static int noteItem = R.layout.note_item;
	public static int noteItem2 = R.layout.note_item2;
	public static int simpleListItem = R.layout.simple_list_item;
	public static int transform8 = R.layout.transform8;
	public static int videoControlBg = R.layout.video_control_bg;
	public static int videoCover = R.layout.video_cover;
	
}
