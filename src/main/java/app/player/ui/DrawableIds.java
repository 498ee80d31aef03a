/*
 * Holds drawable resource ids as public static int fields, so other code can refer to icons by
 * name. The values are fixed integers rather than references to the generated R class, and the
 * fields are not final.
 */
package app.player.ui;

public final class DrawableIds {

    public static int audioAnimIcon = 2131231553;
    public static int addCircleIcon = 2131231554;
    public static int deleteForeverIcon = 2131231560;
    public static int fastForwardIcon = 2131231561;
    public static int fastRewindIcon = 2131231564;
    public static int lockIcon = 2131231566;
    public static int modeEditIcon = 2131231567;
    public static int publicIcon = 2131231571;
    public static int slideshowIcon = 2131231572;
    public static int snoozeIcon = 2131231573;
    public static int timerIcon = 2131231574;
    public static int unfoldLessIcon = 2131231575;
    public static int unlockIcon = 2131231576;
    public static int borderLeftIcon = 2131231582;
    public static int borderRightIcon = 2131231583;
    public static int borderTopIcon = 2131231584;
    public static int viewModuleIcon = 2131231585;
    public static int rotation3dIcon = 2131231586;
}
