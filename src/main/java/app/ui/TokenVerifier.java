package app.ui;

import android.widget.Toast;

import com.jalriro.base.core.dto.UserInfo;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseActivity;
import app.net.AdActions;
import app.net.AuthManager;

/**
 * Turns the last sign-in into the signed-in account. Sign-in is plain: a sign-in that brought a
 * session id (sid) is taken as it is.
 */
public final class TokenVerifier {

  public static void verify(BaseActivity activity, Runnable onOk) {
    UserInfo user = AdActions.getSignIn();
    if (user == null || StringUtils.isEmpty(user.sid)) {
      Toast.makeText(activity, "sign in failed", Toast.LENGTH_SHORT).show();
      return;
    }
    AuthManager.setUserInfo(user);
    onOk.run();
  }
}
