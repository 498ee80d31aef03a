/*
 * Edits the switches for one site, named by the site extra that openSite sets. Stored values are
 * loaded into the two switches first, then listeners are attached so each later toggle is written
 * to SiteSetting at once. The element rules button hands the same site to DomBlockActivity.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.tincat.entity.SiteSetting;

import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

public final class SiteSettingActivity extends BaseActivity {

    private String site;
    private TextView siteText;
    private SwitchCompat blockAppSwitch;
    private SwitchCompat blockTabSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.siteSetting);

        this.site = getIntent().getStringExtra("site");

        this.siteText = getView(ViewIds.siteText, TextView.class);
        this.blockAppSwitch = getView(ViewIds.blockOpenAppSwitch, SwitchCompat.class);
        this.blockTabSwitch = getView(ViewIds.blockOpenTabSwitch, SwitchCompat.class);
        // Loading before the listeners are set keeps the initial setChecked calls from writing the
        // values back.
        loadSettings();

        blockAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SiteSetting.setBlockOpenApp(site, isChecked);
            }
        });

        blockTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SiteSetting.setBlockOpenTab(site, isChecked);
            }
        });
    }

    private void loadSettings() {
        SiteSetting siteSetting = SiteSetting.getSiteSetting(site);
        // The header shows the site stored in the record, and only a stored value of 1 turns a
        // switch on.
        siteText.setText(siteSetting.site);
        blockAppSwitch.setChecked(siteSetting.blockOpenApp == 1);
        blockTabSwitch.setChecked(siteSetting.blockOpenTab == 1);
    }

    public static void openSite(Context context, String site) {
        Intent intent = BaseActivity.createIntent(context,
                SiteSettingActivity.class);
        intent.putExtra("site", site);
        context.startActivity(intent);
    }

    public void elementRules(View view) {
        DomBlockActivity.start(getActivity(), site);
    }

    /**
     * Gives other classes in this package the site without exposing the field.
     */
    static String getSite(SiteSettingActivity activity) {
        return activity.site;
    }

}
