package app.payment;

import android.app.Activity;

import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.DialogHelper;

import app.net.AdActions;
import app.net.AuthManager;

/**
 * The hidden developer menu: shows the billing and account state. It changes neither; billing is
 * a plain stand-in that answers unpaid. Callers pass no options.
 */
public final class PaymentHelper {

    public static void showDeveloperMenu(Activity activity, Object options) {
        UserInfo user = AuthManager.getUserInfo();
        DialogHelper.alert(activity, "Pro user: " + AdActions.isProUser() + "\nAccount: " + (user == null ? "signed out" : user.account));
    }
}
