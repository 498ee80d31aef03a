package app.net;

import android.app.Activity;

/**
 * Ads, pro status and sign-in for the screens. The ad service is a plain stand-in: an ad shows
 * nothing, and the action it guards runs at once.
 */
public class AdActions {

    /**
     * Runs action after the ad that free users see first.
     */
    public static void runAction(Activity activity, Runnable action) {
        action.run();
    }
}
