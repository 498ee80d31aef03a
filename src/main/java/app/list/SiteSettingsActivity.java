/*
 * Lists every site that SiteSetting holds, one row per site carrying its name under "site". The
 * list is rebuilt in onResume, so settings changed or removed in the per-site screen show on
 * return. It is also rebuilt right after a delete from a row's child view.
 */
package app.list;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tincat.entity.SiteSetting;

import app.R;
import app.base.BaseActivity;

/**
 * The sites that have their own settings. A tap opens a site's settings; delete drops them.
 */
public final class SiteSettingsActivity extends BaseActivity {

    private JListView siteList;

    public static void start(Context context) {
        context.startActivity(BaseActivity.createIntent(context, SiteSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_settings);
        siteList = getView(R.id.list, JListView.class);
        // Shown in place of the list when no site has its own settings.
        siteList.setEmptyView(getView(R.id.emptyView));
        siteList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                SiteSettingActivity.openSite(getActivity(), data.getString("site"));
            }

            // A click on a row's child view deletes that site's settings, and the list is then
            // rebuilt at once.
            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                SiteSetting.delete(data.getString("site"));
                loadSites();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSites();
    }

    private void loadSites() {
        // Clear, refill, then one notify, so the rows match the current SiteSetting.getList.
        siteList.getAdapter().clear(false);
        for (SiteSetting setting : SiteSetting.getList()) {
            JSONObject row = new JSONObject();
            row.put("site", setting.site);
            siteList.addItem(row, R.layout.item_site, false);
        }
        siteList.getAdapter().notifyDataSetChanged();
    }
}
