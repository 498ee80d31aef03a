package app.resources;

import app.R;

/**
 * Colour ids, copied from R.
 */
public final class ColorRes {
  public static int statusBar = R.color.statusBar;
}
