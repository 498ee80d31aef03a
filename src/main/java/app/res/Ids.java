/*
 * Static aliases for view id resources from R, so views can be looked up through one class.
 */
package app.res;

public final class Ids {

	/**
	 * The fields are static but not final, so they are not compile-time constants and cannot serve
	 * as switch case labels; their values are copied from R when the class initializes.
	 */
	public static int cast = R.id.cast;
	public static int edit = R.id.edit;
	public static int enter = R.id.enter;
	public static int form = R.id.form;
	public static int importFromClipboard = R.id.importFromClipboard;
	public static int list = R.id.list;
	public static int listContainer = R.id.listContainer;
	public static int mainList = R.id.mainList;
	public static int menu = R.id.menu;
	public static int message = R.id.message;
	public static int noteContainer = R.id.noteContainer;
	public static int qrView = R.id.qrView;
	public static int segment = R.id.segment;
	public static int skip = R.id.skip;
	public static int spinner = R.id.spinner;
	public static int spinner2 = R.id.spinner2;
	public static int switch1 = R.id.switch1;
	public static int videoControlBg = R.id.videoControlBg;
	public static int videoCover = R.id.videoCover;
	public static int videoPlayer = R.id.videoPlayer;
	public static int webview = R.id.webview;
	public static int y = R.id.y;
	
}
