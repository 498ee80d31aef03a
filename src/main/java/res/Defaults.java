/*
 * Copies R.drawable ids into mutable statics for icons and images used across the app.
 */
package res;

import app.R;

/**
 * Drawable ids copied from R into non-final statics.
 */
public final class Defaults {
    public static int iconAndroid = R.drawable.icon_android;
    public static int iconBing = R.drawable.icon_bing;
    public static int iconDefault = R.drawable.icon_default;
    public static int iconDuckDuckGo = R.drawable.icon_duckduckgo;
    public static int iconEcosia = R.drawable.icon_ecosia;
    public static int iconGoogle = R.drawable.icon_google;
    public static int iconIos = R.drawable.icon_ios;
    public static int iconTv = R.drawable.icon_tv;
    public static int iconWeb = R.drawable.icon_web;
    public static int iconYahoo = R.drawable.icon_yahoo;
	/**
	 * Holds the same id as constants.Defaults.avatar; the two fields are separate, so assigning
	 * one leaves the other unchanged.
	 */
	public static int default_avatar = R.drawable.default_avatar;
	/**
	 * Some field names differ from their resources, such as favicon for ic_favicon and qrcodeIcon
	 * for ic_qrcode, so search by the R name when tracing a resource.
	 */
	public static int favicon = R.drawable.ic_favicon;
	public static int ic_home = R.drawable.ic_home;
	public static int ic_incognito = R.drawable.ic_incognito;
	public static int ic_normal = R.drawable.ic_normal;
	public static int ic_quick_access = R.drawable.ic_quick_access;
	public static int qrcodeIcon = R.drawable.ic_qrcode;
	public static int selectedTabBackground = R.drawable.selected_tab_background;
}
