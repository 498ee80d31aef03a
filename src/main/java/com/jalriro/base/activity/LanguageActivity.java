package com.jalriro.base.activity;

import com.jalriro.common.util.KeyValueUtil;

import java.util.Locale;

import app.base.BaseActivity;

/**
 * The language the user chose for the app.
 */
public class LanguageActivity extends BaseActivity {

    /**
     * The chosen language, or null to follow the system's.
     */
    public static Locale getLocale() {
        String code = KeyValueUtil.getString("Language", null);
        return code == null ? null : Locale.forLanguageTag(code);
    }
}
