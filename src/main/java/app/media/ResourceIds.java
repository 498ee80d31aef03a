/*
 * Holds view ids as public static, non-final ints: four raw numbers and two taken from R.id.
 */
package app.media;

import app.R;

public final class ResourceIds {
    public static int first = 2131361963;
    public static int second = 2131362009;
    public static int third = 2131362092;
    public static int fourth = 2131362297;
    public static int deviceList = R.id.deviceList;
    public static int cancelButton = R.id.cancelButton;
}
