package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in another app, which the user picks, since this browser may be the default one.
 */
public final class UrlLauncher {

  public static void open(Activity activity, String url) {
    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
  }

  public static void launch(Activity activity, String url) {
    open(activity, url);
  }
}
