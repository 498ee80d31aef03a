package res;

import app.R;

/**
 * Notification icons of the download service.
 */
public final class IconRes {
    public static int completeIcon = R.drawable.download_complete_icon;
    public static int contentIcon = R.drawable.download_content_icon;
}
