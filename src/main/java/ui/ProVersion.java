package ui;

import android.app.Activity;

import com.jalriro.common.util.DialogHelper;

import app.net.AdActions;

/**
 * The pro version offer. Billing is a plain stand-in that sells nothing, so pro stays locked.
 */
public final class ProVersion {

    public static void open(Activity activity) {
        DialogHelper.alert(activity, AdActions.isProUser() ? "Pro version is active" : "Pro version is not available");
    }
}
