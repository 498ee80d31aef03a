/*
 * Settings screen that shows the current value of each browser, download and account setting and
 * writes the user's changes back. onCreate binds every view, fills them all through refresh(), and
 * only then attaches the switch listeners. Because of that order, the first round of setChecked
 * calls triggers no store writes and no dialogs. Switches save straight to SettingsStore or
 * DownloadTasks when toggled. Text items open a dialog, picker or sub-screen, and then either call
 * refresh() or update their own text view. onResume calls refresh() again so values changed on
 * other screens appear when the user comes back.
 */
package app.list;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.activity.LanguageActivity;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileReset;
import com.jalriro.juicer.view.JShapeableImageView;
import com.jalriro.tincat.activity.SettingCleanActivity;
import com.jalriro.tincat.entity.Bookmark;
import com.jalriro.tincat.entity.SearchEngine;

import constants.Colors;
import constants.Defaults;
import constants.LayoutIds;
import constants.StringIds;
import constants.ViewIds;
import app.browser.menu.BrowserDialogs;
import app.browser.menu.SettingsStore;
import app.download.task.DownloadDir;
import app.download.task.DownloadTasks;
import app.net.AuthManager;
import app.base.BaseActivity;
import app.ui.AboutActivity;
import app.browser.menu.AppBootstrap;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public final class SettingsActivity extends BaseActivity {

    private TextView searchEngineText;
    private TextView threadCountText;
    private TextView fontSizeText;
    private TextView downloadLocationText;
    private TextView layoutModeText;
    private TextView toolbarLayoutText;
    private TextView userAgentText;
    private TextView languageText;
    private TextView liveTimeoutText;
    private TextView torrentDownloadText;
    private TextView torrentUploadText;
    private TextView userNameText;
    private TextView userAccountText;
    private SwitchCompat javaScriptSwitch;
    private SwitchCompat adBlockSwitch;
    private SwitchCompat ignoreSslErrorSwitch;
    private SwitchCompat popupBlockSwitch;
    private SwitchCompat scriptSwitch;
    private SwitchCompat defaultBrowserSwitch;
    private SwitchCompat restoreTabsSwitch;
    private SwitchCompat liveAutoEndSwitch;
    private SwitchCompat forceZoomSwitch;
    private SwitchCompat cookieSwitch;
    private SwitchCompat speedupNavSwitch;
    private SwitchCompat safeBrowsingSwitch;
    private SwitchCompat exitConfirmSwitch;
    private SwitchCompat keepScreenOnSwitch;
    private SwitchCompat forceLandscapeSwitch;
    private SwitchCompat lockScreenSwitch;
    private JShapeableImageView avatarImage;

    /**
     * Cleared by the first onResume; every later resume, such as coming back from a sub-screen,
     * refreshes all views.
     */
    private boolean firstResume = true;

    public static void launch(Context context) {
        context.startActivity(BaseActivity.createIntent(context, SettingsActivity.class));
    }

    /**
     * The picked file is ignored; refresh() reads the saved directory back through
     * DownloadDir.getSavedDir.
     */
    private void onDownloadDirectoryPicked(DocumentFile file) {
        refresh();
    }

    /**
     * The snapshot is taken before the picker opens, so the export holds the bookmarks as they
     * were when the menu item was chosen. It is written as JSON text to the document the user
     * creates under a fixed suggested name. Write failures show a toast that includes the
     * exception message.
     */
    private void exportBookmarks() {
        final JSONArray bs = Bookmark.getSnapshot();
        DocumentPicker.createDocument(getActivity(), "text/plain", "tincat-browser.txt", uri -> {
            try {
                FileReset.writeText(getContext(), bs.toJSONString(), uri);
                Toast.makeText(getContext(), "export finish", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The listener receives this activity so it can use it as the Context for reading the file and
     * showing toasts.
     */
    private void importBookmarks() {
        DocumentPicker.openDocument(getActivity(), null, new BookmarkImportListener(this));
    }

    /**
     * The zoom dialog is handed this method as its change callback; the index is not used, and the
     * call only redraws the screen.
     */
    private void onFontSizeChanged(Integer index) {
        refresh();
    }

    /**
     * Nothing is saved unless the user confirms the restart. After confirmation the chosen value
     * is stored, the screen is refreshed and the app restarts. For example, which = 1 stores
     * "Tablet".
     */
    private void onLayoutModeSelected(String[] values, Integer which) {
        DialogHelper.confirm(getActivity(), "Change layout mode need restart app, are you sure to change?", confirmed -> {
            if (confirmed) {
                SettingsStore.setLayoutMode(values[which]);
                refresh();
                DeviceUtils.restartApp(getActivity());
            }
        });
    }

    /**
     * The thread-count dialog is handed this method as its change callback; the index is unused,
     * and refresh() shows the thread number read back from the download settings.
     */
    private void onThreadCountChanged(Integer index) {
        refresh();
    }

    /**
     * Unlike layout mode, this saves at once with no confirmation; the toast tells the user when
     * the change takes effect.
     */
    private void onToolbarLayoutSelected(String[] values, Integer which) {
        String layout = values[which];
        SettingsStore.setToolbarLayout(layout);
        refresh();
        Toast.makeText(getContext(), "only effect on new tabs or restart app", Toast.LENGTH_LONG).show();
    }

    /**
     * For "Customize", the input dialog is prefilled with the current custom agent. The selection
     * itself is only stored if that dialog is confirmed, through UserAgentInputListener. Any other
     * entry, for example "iPad", is stored and shown at once.
     */
    private void onUserAgentSelected(String[] values, Integer which) {
        String value = values[which];
        if (value.equals("Customize")) {
            DialogHelper.input(getActivity(), "user agent", SettingsStore.getCustomUserAgent(), new UserAgentInputListener(this, value));
        } else {
            SettingsStore.setUserAgent(value);
            refresh();
        }
    }

    public void about(View view) {
        AboutActivity.start(getContext());
    }

    public void adBlockRules(View view) {
        AdblockRulesActivity.launch(getActivity());
    }

    public void cleanData(View view) {
        SettingCleanActivity.start(getActivity());
    }

    public void downloadLocation(View view) {
        DownloadDir.pickDirectory(getActivity(), true, this::onDownloadDirectoryPicked);
    }

    /**
     * Shows an action sheet anchored to the tapped view, with one entry for export and one for
     * import.
     */
    public void exportImport(View view) {
        DialogHelper.MenuBuilder menu = DialogHelper.actionSheet(getActivity(), view);
        menu.addItem(getString(StringIds.export_bookmarks), this::exportBookmarks);
        menu.addItem(getString(StringIds.import_bookmarks), this::importBookmarks);
        menu.show();
    }

    public void fontSize(View view) {
        BrowserDialogs.showZoomDialog(getActivity(), this::onFontSizeChanged);
    }

    public void language(View view) {
        LanguageActivity.start(getActivity());
    }

    /**
     * The array is final and captured by the lambda, so the index the dialog returns maps back to
     * the same labels.
     */
    public void layoutMode(View view) {
        final String[] values = new String[]{"Phone", "Tablet"};
        DialogHelper.select(getActivity(), null, values, which -> onLayoutModeSelected(values, which));
    }

    /**
     * The dialog is prefilled with the seconds currently displayed. The input must parse as a long
     * greater than zero and is stored in milliseconds, so 30 becomes 30000. Text such as "abc" or
     * an empty string throws NumberFormatException and shows the error toast. Only the timeout
     * text is updated, not the whole screen.
     */
    public void liveTimeout(View view) {
        DialogHelper.input(getActivity(), "timeout seconds", liveTimeoutText.getText().toString(), new DialogHelper.InputCallback() {
            @Override
            public void onInput(boolean ok, String text) {
                if (ok) {
                    try {
                        long value = Long.parseLong(text);
                        if (value <= 0) {
                            Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DownloadTasks.setLiveTimeoutMillis(value * 1000);
                        // The static accessor reaches the private field from inside the anonymous
                        // callback.
                        getLiveTimeoutText(SettingsActivity.this).setText("" + value);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_settings);
        ActivityUtils.setStatusBarColor(getActivity(), Colors.statusBar);

        // Every field must be bound before refresh(), which writes into all of them. The view ids
        // do not always match the setting a view shows; the field names follow the SettingsStore
        // calls.
        searchEngineText = getView(ViewIds.item_search_engine, TextView.class);
        threadCountText = getView(ViewIds.download_thread, TextView.class);
        fontSizeText = getView(ViewIds.item_text_size, TextView.class);
        ignoreSslErrorSwitch = getView(ViewIds.item_auto_detect, SwitchCompat.class);
        adBlockSwitch = getView(ViewIds.item_google_ad_block, SwitchCompat.class);
        popupBlockSwitch = getView(ViewIds.item_background_play, SwitchCompat.class);
        scriptSwitch = getView(ViewIds.item_script, SwitchCompat.class);
        defaultBrowserSwitch = getView(ViewIds.item_default, SwitchCompat.class);
        restoreTabsSwitch = getView(ViewIds.item_desktop_mode, SwitchCompat.class);
        downloadLocationText = getView(ViewIds.item_download_location, TextView.class);
        layoutModeText = getView(ViewIds.item_layout_mode, TextView.class);
        toolbarLayoutText = getView(ViewIds.item_toolbar_layout, TextView.class);
        liveAutoEndSwitch = getView(ViewIds.dht_switch, SwitchCompat.class);
        userAgentText = getView(ViewIds.item_user_agent, TextView.class);
        languageText = getView(ViewIds.item_language, TextView.class);
        keepScreenOnSwitch = getView(ViewIds.item_keep_screen_on, SwitchCompat.class);
        cookieSwitch = getView(ViewIds.item_block_third_party_cookie, SwitchCompat.class);
        speedupNavSwitch = getView(ViewIds.item_restart, SwitchCompat.class);
        safeBrowsingSwitch = getView(ViewIds.item_safe_browsing, SwitchCompat.class);
        exitConfirmSwitch = getView(ViewIds.item_javascript, SwitchCompat.class);
        forceZoomSwitch = getView(ViewIds.item_auto_zoom, SwitchCompat.class);
        liveTimeoutText = getView(ViewIds.item_live_timeout, TextView.class);
        javaScriptSwitch = getView(ViewIds.item_load_image, SwitchCompat.class);
        lockScreenSwitch = getView(ViewIds.item_app_lock, SwitchCompat.class);
        torrentDownloadText = getView(ViewIds.item_torrent_download, TextView.class);
        torrentUploadText = getView(ViewIds.item_torrent_upload, TextView.class);
        userNameText = getView(ViewIds.textView20, TextView.class);
        userAccountText = getView(ViewIds.textView19, TextView.class);
        avatarImage = getView(ViewIds.imageView20, JShapeableImageView.class);
        // Every field above must be bound before this call. The listeners are attached afterwards,
        // so the setChecked calls made here fire no handlers.
        refresh();

        ignoreSslErrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setIgnoreSSLError(isChecked);
            }
        });
        adBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setAdBlockEnable(isChecked);
            }
        });
        popupBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setPopupBlockEnable(isChecked);
            }
        });
        // This switch uses a click listener, not a checked-change listener. By the time it runs,
        // isChecked already holds the state after the tap. Turning it on opens the default-browser
        // screen, and turning it off opens the system settings page for this app. The switch state
        // itself is never saved; refresh() recomputes it from the actual default browser package.
        defaultBrowserSwitch.setOnClickListener(view -> {
            if (defaultBrowserSwitch.isChecked()) {
                DefaultBrowserActivity.launch(getContext());
            } else {
                DeviceUtils.openAppSettings(getContext(), getContext().getPackageName());
            }
        });
        restoreTabsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setRestoreTabsOnStartup(isChecked);
            }
        });
        // This value is stored through DownloadTasks, not SettingsStore. refresh() reads it back
        // from the download settings.
        liveAutoEndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadTasks.setM3u8LiveAutoEnd(isChecked);
            }
        });
        keepScreenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setKeepScreenOn(isChecked);
            }
        });
        cookieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setAcceptThirdPartyCookies(isChecked);
            }
        });
        // The new value is saved before the restart prompt, so declining the restart keeps the
        // change stored.
        speedupNavSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setSpeedupNav(isChecked);
                DialogHelper.confirm(getActivity(), "Restart app to take effect, whether to restart?", aBoolean -> {
                    if (aBoolean) {
                        DeviceUtils.restartApp(getActivity());
                    }
                });
            }
        });
        safeBrowsingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setSafeBrowsingEnabled(isChecked);
            }
        });
        exitConfirmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setExitConfirm(isChecked);
            }
        });
        forceZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setForcePageScalable(isChecked);
            }
        });

        javaScriptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.setJavaScriptEnable(isChecked);
            }
        });

        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the lock on requires a secure lock screen. Without one, the switch is
                // reset to false, and that call re-enters this listener with isChecked false,
                // which stores false. The explanatory toast follows. Turning the lock off is
                // always stored directly.
                if (isChecked) {
                    KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
                    if (!km.isKeyguardSecure()) {
                        getLockScreenSwitch(SettingsActivity.this).setChecked(false);
                        Toast.makeText(getActivity(), "Secure lock screen hasn't set up. Go to Settings -> Security -> Screenlock to set up a lock screen", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                SettingsStore.setAppLockEnable(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the first resume follows onCreate, which already refreshed
        if (firstResume) {
            firstResume = false;
        } else {
            refresh();
        }
    }

    /**
     * Copies every setting from its store into the views, and is public so UserAgentInputListener
     * can call it after saving. Calling it while the listeners are attached can fire them for any
     * switch whose stored value differs from what it shows.
     */
    public void refresh() {
        UserInfo userInfo = AuthManager.getUserInfo();

        // The signed-out defaults are set first, so a null user also replaces account details left
        // over from an earlier sign-in.
        userNameText.setText("Sign in to Tincat");
        userAccountText.setText("Sync bookmark and transfer data with computer");
        avatarImage.setImageResource(Defaults.avatar);

        if (userInfo != null) {
            userNameText.setText(userInfo.name);
            userAccountText.setText(userInfo.account);
            // Uses the application context with a 200 ms cross-fade. The photo replaces the
            // default avatar once it has loaded.
            Glide.with(getContext().getApplicationContext())
                    .load(userInfo.photoUrl)
                    .transition(new DrawableTransitionOptions().crossFade(200))
                    .into(avatarImage);
        }

        searchEngineText.setText(SearchEngine.getCurrent().title);
        threadCountText.setText("" + DownloadTasks.getListener().loadSettings().threadNumber);

        // The scale is shown with a percent sign, for example 100 becomes "100%".
        fontSizeText.setText(SettingsStore.getTextScale() + "%");
        ignoreSslErrorSwitch.setChecked(SettingsStore.getIgnoreSSLError());
        adBlockSwitch.setChecked(SettingsStore.getAdBlockEnable());
        popupBlockSwitch.setChecked(SettingsStore.getPopupBlockEnable());
        restoreTabsSwitch.setChecked(SettingsStore.getRestoreTabsOnStartup());
        layoutModeText.setText(SettingsStore.getLayoutMode(getContext()));
        toolbarLayoutText.setText(SettingsStore.getToolbarLayout(getContext()));
        liveAutoEndSwitch.setChecked(DownloadTasks.getListener().loadSettings().liveAutoEnd);
        userAgentText.setText(SettingsStore.getUserAgent());
        keepScreenOnSwitch.setChecked(SettingsStore.getKeepScreenOn());
        cookieSwitch.setChecked(SettingsStore.getAcceptThirdPartyCookies());
        speedupNavSwitch.setChecked(SettingsStore.getSpeedupNav());
        safeBrowsingSwitch.setChecked(SettingsStore.getSafeBrowsingEnabled());
        exitConfirmSwitch.setChecked(SettingsStore.getExitConfirm());
        forceZoomSwitch.setChecked(SettingsStore.getForcePageScalable());
        languageText.setText(LanguageActivity.getCurrent().name);
        // Milliseconds are converted to whole seconds with integer division, so 30500 shows as
        // "30". The live-timeout dialog reads this text as its starting value.
        liveTimeoutText.setText(String.valueOf(DownloadTasks.getListener().loadSettings().liveTimeoutMillis / 1000L));
        javaScriptSwitch.setChecked(SettingsStore.getJavaScriptEnable());
        lockScreenSwitch.setChecked(SettingsStore.getAppLockEnable());
        torrentDownloadText.setText("" + DownloadTasks.getListener().loadSettings().torrentDownloadKbLimit);
        torrentUploadText.setText("" + DownloadTasks.getListener().loadSettings().torrentUploadKbLimit);

        DocumentFile downloadFile = DownloadDir.getSavedDir(getContext());
        downloadLocationText.setText(DownloadDir.getDirName(downloadFile));

        // The switch is on only when the system's default browser package is this app's own
        // package. A null or empty result, or any other package, leaves it off.
        String pkg = DefaultBrowserActivity.getDefaultPackage(getContext());
        if (StringUtils.isEmpty(pkg)) {
            defaultBrowserSwitch.setChecked(false);
        } else if (getContext().getPackageName().equals(pkg)) {
            defaultBrowserSwitch.setChecked(true);
        } else {
            defaultBrowserSwitch.setChecked(false);
        }
    }

    public void script(View view) {
        ScriptListActivity.start(getActivity());
    }

    public void searchEngine(View view) {
        SearchEngineListActivity.start(getActivity());
    }

    public void showAppLockTip(View view) {
        DialogHelper.alert(getActivity(), getString(StringIds.tip_app_lock));
    }

    public void showLiveTimeoutTip(View view) {
        DialogHelper.alert(getActivity(), getString(StringIds.tip_live_timeout));
    }

    public void showThreadTip(View view) {
        DialogHelper.alert(getActivity(), getString(StringIds.tip_download_thread));
    }

    public void signin(View view) {
        AppBootstrap.startSession(getActivity());
    }

    public void siteSetting(View view) {
        SiteSettingsActivity.start(getContext());
    }

    public void thread(View view) {
        DownloadTasks.getListener().editThreadNumber(getActivity(), this::onThreadCountChanged);
    }

    public void toolbarLayout(View view) {
        final String[] values = new String[]{"Bottom", "Top"};
        DialogHelper.select(getActivity(), null, values, which -> onToolbarLayoutSelected(values, which));
    }

    /**
     * Accepts only a positive int in kilobytes, so "512" stores 512. "0" and "-1" are rejected,
     * and text that is not a number or falls outside int range, such as "3000000000", throws
     * NumberFormatException and shows the same error toast. Only this row's text is updated.
     */
    public void torrentDownloadLimit(View view) {
        DialogHelper.input(getActivity(), "torrent download kb limit", torrentDownloadText.getText().toString(), new DialogHelper.InputCallback() {
            @Override
            public void onInput(boolean ok, String text) {
                if (ok) {
                    try {
                        int value = Integer.parseInt(text);
                        if (value <= 0) {
                            Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DownloadTasks.setTorrentDownloadLimitKb(value);
                        getTorrentDownloadText(SettingsActivity.this).setText("" + value);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Follows the same parsing and positive-value rules as the download limit, but stores the
     * upload limit.
     */
    public void torrentUploadLimit(View view) {
        DialogHelper.input(getActivity(), "torrent upload kb limit", torrentUploadText.getText().toString(), new DialogHelper.InputCallback() {
            @Override
            public void onInput(boolean ok, String text) {
                if (ok) {
                    try {
                        int value = Integer.parseInt(text);
                        if (value <= 0) {
                            Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        DownloadTasks.setTorrentUploadLimitKb(value);
                        getTorrentUploadText(SettingsActivity.this).setText("" + value);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * The dialog returns an index into this array; the last entry, "Customize", leads to a
     * free-text input instead of a fixed agent.
     */
    public void userAgent(View view) {
        final String[] values = new String[]{"Default", "Android", "iPhone", "iPad", "Chrome PC", "Customize"};
        DialogHelper.select(getActivity(), null, values, which -> onUserAgentSelected(values, which));
    }

    /**
     * These static accessors expose the private views to the anonymous callbacks above, which
     * reach them through SettingsActivity.this.
     */
    static SwitchCompat getLockScreenSwitch(SettingsActivity activity) {
        return activity.lockScreenSwitch;
    }

    static TextView getLiveTimeoutText(SettingsActivity activity) {
        return activity.liveTimeoutText;
    }

    static TextView getTorrentDownloadText(SettingsActivity activity) {
        return activity.torrentDownloadText;
    }

    static TextView getTorrentUploadText(SettingsActivity activity) {
        return activity.torrentUploadText;
    }
}
