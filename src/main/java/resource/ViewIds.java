/*
 * Each of the nine fields takes its R.id value when the class initialises; being public and
 * non-final, every use reads the current field value, and any code may reassign it.
 */
package resource;

import app.R;

/**
 * Non-final copies of R.id values.
 */
public final class ViewIds {
	public static int appIcon = R.id.appIcon;
	public static int appName = R.id.appName;
	public static int reload = R.id.reload;
	public static int copyUrl = R.id.copyUrl;
	public static int share = R.id.share;
	public static int container = R.id.container;
	public static int webView = R.id.webView;
	public static int progressBar = R.id.progressBar;
	public static int floatButton = R.id.floatButton;
}
