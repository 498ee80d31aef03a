/*
 * Lets the user pick the display language and keeps the choice as a code under the "Language" key
 * of KeyValueUtil. getLocale and getCurrent read that key back: the first as a Locale for AppBase,
 * the second as a LanguageUtil entry with SYSTEM as the fallback. onCreate lists SYSTEM first,
 * then LanguageUtil's languages, and a tap stores the row's code, hands the new locale to AppBase
 * and closes the screen.
 */
package com.jalriro.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.juicer.view.JListView;

import java.util.Locale;

import app.R;
import app.base.AppBase;
import app.base.BaseActivity;

/**
 * Picks the language the app shows its pages in: one of LanguageUtil's, or the system's.
 */
public class LanguageActivity extends BaseActivity {

    /**
     * The entry that means following the system; getCurrent returns it whenever no stored code
     * matches a known language.
     */
    private static final LanguageUtil.Language SYSTEM = new LanguageUtil.Language("System", "");

    /**
     * The chosen language, or null to follow the system's.
     */
    public static Locale getLocale() {
        String code = KeyValueUtil.getString("Language", null);
        return code == null ? null : Locale.forLanguageTag(code);
    }

    public static LanguageUtil.Language getCurrent() {
        String code = KeyValueUtil.getString("Language", null);
        // A stored code that findLanguage does not know also ends in SYSTEM here, while getLocale
        // still builds a Locale from it.
        LanguageUtil.Language language = code == null ? null : LanguageUtil.findLanguage(code);
        return language == null ? SYSTEM : language;
    }

    public static void start(Activity activity) {
        activity.startActivity(createIntent(activity, LanguageActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        JListView list = getView(R.id.list, JListView.class);
        list.addItem(row(SYSTEM), R.layout.item_search_history, false);
        LanguageUtil.getLanguages().forEach(language -> list.addItem(row(language), R.layout.item_search_history, false));
        // The adapter is refreshed once, after every row is in.
        list.getAdapter().notifyDataSetChanged();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String code = data.getString("code");
                // the system's language: the setting is removed
                KeyValueUtil.put("Language", code.isEmpty() ? null : code);
                // getLocale re-reads the key just written, so AppBase gets null after the system
                // row is picked.
                AppBase.from(getContext()).setLocale(getLocale());
                finish();
            }
        });
    }

    private static JSONObject row(LanguageUtil.Language language) {
        JSONObject row = new JSONObject();
        row.put("text", language.name);
        row.put("code", language.code);
        return row;
    }
}
