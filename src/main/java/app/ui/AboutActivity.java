package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.AppUtil;
import com.jalriro.common.util.DeviceUtils;

import app.base.BaseActivity;
import app.net.AdActions;
import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

import app.payment.PaymentHelper;

import java.util.Calendar;

import app.config.AppInfo;

public final class AboutActivity extends BaseActivity {
  private AppInfo appInfo;

  /**
   * Taps counted toward the developer menu; the count belongs to this activity instance and starts
   * again from zero when the activity is recreated.
   */
  private int devTapCount;

  public static void start(Context context) {
    context.startActivity(BaseActivity.createIntent(context, AboutActivity.class));
  }

  // Opens the developer menu once the view has been tapped enough times
  public void dev(View view) {
    // The first four taps only raise the count from 0 to 4; the fifth finds 4 and opens the menu,
    // and so does every later tap, since the count stays at 4.
    if (devTapCount < 4) {
      devTapCount++;
      return;
    }
    PaymentHelper.showDeveloperMenu(getActivity(), null);
  }

  public void feedback(View view) {
    String pkgName = getContext().getPackageName();
    String versionCode = "" + AppUtil.getVersionCode(getContext());
    String versionName = AppUtil.getVersionName(getContext());
    String cpuInfo = DeviceUtils.getCpuInfo();
    // The mail body leaves blank lines for the user's text, above the package, version and CPU
    // details that are appended.
    DeviceUtils.sendFeedback(getActivity(), AdActions.getFeedbackEmail(getContext()), appInfo.name + " Feedback", "write your feedback here\n\n\n\n\nPackage: " + pkgName + "\nVersionCode: " + versionCode + "\nVersionName: " + versionName + "\nCPU: " + cpuInfo);
  }

  public void joinUs(View view) {
    SocialActivity.start(getActivity());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.aboutLayout);
    ActivityUtils.setStatusBarColor(getActivity(), ColorRes.statusBar);
    appInfo = AdActions.getAppInfo(getContext());
    getView(IdRes.appNameView, TextView.class).setText(appInfo.name);
    getView(IdRes.versionView, TextView.class).setText("Version " + AppUtil.getVersionName(getContext()));
    getView(IdRes.cpuView, TextView.class).setText(DeviceUtils.getCpuInfo());
    // Only the manufacturer is upper-cased, e.g. manufacturer "maker", model "M1" and release 13
    // read "MAKER M1 Android 13".
    getView(IdRes.deviceView, TextView.class).setText(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
    // The notice always shows the current year.
    getView(IdRes.copyrightView, TextView.class).setText("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " Example Studio. all rights reserved");
  }

  public void privacy(View view) {
    DeviceUtils.openUrl(getContext(), appInfo.privacyUrl);
  }

  public void share(View view) {
    DeviceUtils.shareText(getActivity(), "Share " + appInfo.key, appInfo.shareUrl);
  }
}
