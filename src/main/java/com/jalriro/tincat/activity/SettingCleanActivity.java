/*
 * Clears chosen kinds of browsing data. cleanData reads six checkboxes into a CleanSetting and
 * passes it to the static clearBrowsingData. Any caller holding a Context can also call
 * clearBrowsingData with its own CleanSetting. Each flag gates one independent step, so any
 * combination works.
 */
package com.jalriro.tincat.activity;

import app.res.LayoutIds;
import app.res.ViewIds;

import app.extract.SearchActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalriro.tincat.entity.History;

import app.base.BaseActivity;

import java.io.File;
import java.io.Serializable;

import com.jalriro.common.util.FileReset;

public final class SettingCleanActivity extends BaseActivity {

    /**
     * A temporary WebView gives access to the per-instance clear methods. It is destroyed once
     * every selected step has run.
     */
    public static void clearBrowsingData(Context context, CleanSetting setting) {
        WebView webView = new WebView(context);
        if (setting.cleanHistory) {
            History.clear();
            webView.clearHistory();
        }
        if (setting.cleanSearch) {
            SearchActivity.clearSearchHistory();
        }
        if (setting.cleanCookie) {
            // A null callback means removal finishes asynchronously and its result is never
            // observed.
            CookieManager.getInstance().removeAllCookies(null);
        }
        if (setting.cleanFormdata) {
            webView.clearFormData();
        }
        if (setting.cleanLocalstorage) {
            WebStorage.getInstance().deleteAllData();
        }
        if (setting.cleanCache) {
            // true also drops disk-cached files. Service worker caches are deleted separately by
            // path under the app's private "webview" directory. Any failure there is printed and
            // swallowed, so webView.destroy() still runs.
            webView.clearCache(true);
            try {
                File webviewFolder = context.getDir("webview", Context.MODE_PRIVATE);
                FileReset.delete(new File(webviewFolder.getAbsolutePath() + "/Default/Service Worker/ScriptCache"));
                FileReset.delete(new File(webviewFolder.getAbsolutePath() + "/Default/Service Worker/CacheStorage"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        webView.destroy();
    }

    public static void start(Context context) {
        Intent intent = BaseActivity.createIntent(context, SettingCleanActivity.class);
        context.startActivity(intent);
    }

    /**
     * An unchecked box leaves its flag false, so that kind of data is kept. The toast shows as
     * soon as clearBrowsingData returns, even if cookie removal is still in progress.
     */
    public void cleanData(View view) {
        CleanSetting setting = new CleanSetting();
        setting.cleanHistory = getView(ViewIds.clean_history, CheckBox.class).isChecked();
        setting.cleanSearch = getView(ViewIds.clean_search, CheckBox.class).isChecked();
        setting.cleanCookie = getView(ViewIds.clean_cookie, CheckBox.class).isChecked();
        setting.cleanFormdata = getView(ViewIds.clean_formdata, CheckBox.class).isChecked();
        setting.cleanLocalstorage = getView(ViewIds.clean_localstorage, CheckBox.class).isChecked();
        setting.cleanCache = getView(ViewIds.clean_cache, CheckBox.class).isChecked();
        clearBrowsingData(getContext(), setting);
        Toast.makeText(getContext(), "clean finish", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_setting_clean);
    }

    /**
     * Flags default to false, so a new instance clears nothing. Being Serializable, it can travel
     * in an Intent or Bundle.
     */
    public static class CleanSetting implements Serializable {
        public boolean cleanCache;
        public boolean cleanCookie;
        public boolean cleanFormdata;
        public boolean cleanHistory;
        public boolean cleanLocalstorage;
        public boolean cleanSearch;
    }
}
