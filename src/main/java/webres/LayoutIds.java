/*
 * Three fields take their R.layout values at class load and are read at run time.
 */
package webres;

import app.R;

/**
 * Non-final copies of R.layout values.
 */
public final class LayoutIds {
	public static int findBar = R.layout.find_bar;
	public static int selectorItem = R.layout.item_selector;
	public static int selectorPanel = R.layout.selector_panel;
}
