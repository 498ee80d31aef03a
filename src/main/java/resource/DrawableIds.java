package resource;

import app.R;

/**
 * Drawable ids copied from R into non-final statics.
 */
public final class DrawableIds {
    public static int defaultIcon = R.drawable.default_icon;
}
