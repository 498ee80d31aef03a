/*
 * Shows whether a browser other than this app handles web links by default and offers a way to
 * change that. The default is checked again on each resume, so the layout updates when the user
 * comes back from system screens. When this app is the default, the screen closes itself.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;

import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.UriHelper;

import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

import org.apache.commons.lang3.StringUtils;

public final class DefaultBrowserActivity extends BaseActivity {
    private void refreshDefaultState() {
        String defaultPackage = getDefaultPackage(getContext());
        // Once the user has made this app the default browser, the resolved package equals this
        // app's own package and the screen finishes.
        if(getContext().getPackageName().equals(defaultPackage)) {
            finish();
            return;
        }

        // With no default set, the set-default layout is shown. With another app as default, the
        // clear-default layout is shown instead, which leads to clearDefault.
        if(StringUtils.isEmpty(defaultPackage)) {
            getView(ViewIds.clear_default_layout).setVisibility(View.GONE);
            getView(ViewIds.set_default_layout).setVisibility(View.VISIBLE);
         } else {
            getView(ViewIds.clear_default_layout).setVisibility(View.VISIBLE);
            getView(ViewIds.set_default_layout).setVisibility(View.GONE);
        }
    }

    // returns the package of the default browser, or null when no single default is set
    public static String getDefaultPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(UriHelper.toUri("http://browser.example/default"));

        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // No handler, or the system's chooser ("android") when several have none set as default,
        // both count as no default.
        if(resolveInfo != null && !"android".equals(resolveInfo.activityInfo.packageName)) {
            return resolveInfo.activityInfo.packageName;
        }

        return null;
    }

    public static void launch(Context context) {
        context.startActivity(BaseActivity.createIntent(
                context, DefaultBrowserActivity.class));
    }

    public void clearDefault(View view) {
        // Opens the system app details page for the current default browser. If no default exists,
        // getDefaultPackage gives null and that null is what is passed.
        DeviceUtils.openAppDetails(getContext(), getDefaultPackage(getContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_default_browser);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running the check here rather than in onCreate picks up changes the user made while away
        // in settings or a chooser.
        refreshDefaultState();
    }

    public void setDefault(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(UriHelper.toUri("http://browser.example/default"));

        // Fires the same browsable VIEW intent that getDefaultPackage resolves, so the system
        // handles it the same way that check sees it.
        getActivity().startActivity(intent);
    }
}
