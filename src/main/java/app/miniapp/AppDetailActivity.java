/*
 * Shows one mini app's icon, name, URL, storage use and run settings, and lets the user edit,
 * open, pin, clear or uninstall it. The screen keeps only the app id. Every edit loads a fresh
 * MiniApp from MiniAppRepo, changes it and saves it through updateConfig, then may rerun
 * bindAppInfo to refresh the views from the stored copy. Text and choice edits refresh the views.
 * Switch toggles save without refreshing, since the switch already shows the new state.
 */
package app.miniapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.BitmapUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.TextUtil;
import com.jalriro.tincat.module.miniapp.MiniApp;
import com.jalriro.tincat.module.miniapp.core.MiniAppShortcutActivity;

import java.util.UUID;
import java.util.function.Consumer;

import app.miniapp3.MiniAppRepo;
import app.base.BaseActivity;

import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ViewIds;

public final class AppDetailActivity extends BaseActivity {

    /**
     * Read from the "id" extra and defaulting to 0 when it is absent. No MiniApp instance is held,
     * so each action works on the latest saved copy.
     */
    private long appId;

    private ImageView iconView;
    private TextView nameView;
    private TextView urlView;
    // 数据占用
    private TextView dataSizeView;
    // 缓存占用
    private TextView cacheSizeView;
    // 数据文件夹
    private TextView dataDirView;
    // 缓存模式
    private TextView cacheModeView;
    // 屏幕亮度
    private TextView brightnessView;

    private SwitchCompat desktopSwitch;
    private SwitchCompat fullscreenSwitch;
    private SwitchCompat landscapeSwitch;
    private SwitchCompat floatButtonSwitch;
    private SwitchCompat adblockSwitch;
    private SwitchCompat blockExternalSwitch;
    private SwitchCompat blockWindowSwitch;
    private SwitchCompat keepScreenSwitch;

    public static void start(Activity activity, long id) {

        Intent intent = BaseActivity.createIntent(activity, AppDetailActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityAppDetail);
        ActivityUtils.setStatusBarColor(getActivity(), ColorIds.statusBar);

        appId = getIntent().getLongExtra("id", 0);

        iconView = getView(ViewIds.icon, ImageView.class);
        nameView = getView(ViewIds.name, TextView.class);
        urlView = getView(ViewIds.url, TextView.class);

        dataSizeView = getView(ViewIds.dataSize, TextView.class);
        cacheSizeView = getView(ViewIds.cacheSize, TextView.class);
        cacheModeView = getView(ViewIds.cacheMode, TextView.class);
        dataDirView = getView(ViewIds.dataDir, TextView.class);
        brightnessView = getView(ViewIds.brightness, TextView.class);

        desktopSwitch = getView(ViewIds.runInDesktop, SwitchCompat.class);
        fullscreenSwitch = getView(ViewIds.runInFullscreen, SwitchCompat.class);
        landscapeSwitch = getView(ViewIds.runInLandscape, SwitchCompat.class);
        floatButtonSwitch = getView(ViewIds.showFloatButton, SwitchCompat.class);
        adblockSwitch = getView(ViewIds.turnOnAdblock, SwitchCompat.class);
        blockExternalSwitch = getView(ViewIds.turnOnBlockOpenExternalApp, SwitchCompat.class);
        blockWindowSwitch = getView(ViewIds.turnOnBlockOpenWindow, SwitchCompat.class);
        keepScreenSwitch = getView(ViewIds.keepScreenOn, SwitchCompat.class);

        // Listeners are attached before bindAppInfo, so its setChecked calls fire them whenever a
        // stored value differs from the switch's current state. Each such call just writes the
        // loaded value back and saves. Passing refreshBinding false in the toggles keeps this from
        // recursing into bindAppInfo.
        desktopSwitch.setOnCheckedChangeListener(this::onDesktopToggled);
        fullscreenSwitch.setOnCheckedChangeListener(this::onFullscreenToggled);
        landscapeSwitch.setOnCheckedChangeListener(this::onLandscapeToggled);
        floatButtonSwitch.setOnCheckedChangeListener(this::onFloatToggled);
        adblockSwitch.setOnCheckedChangeListener(this::onAdblockToggled);
        blockExternalSwitch.setOnCheckedChangeListener(this::onExternalBlockToggled);
        blockWindowSwitch.setOnCheckedChangeListener(this::onWindowBlockToggled);
        keepScreenSwitch.setOnCheckedChangeListener(this::onKeepScreenToggled);

        bindAppInfo();
    }

    /**
     * Looks the app up again on every call, so it always shows what was last saved.
     */
    private void bindAppInfo() {

        MiniApp app = MiniAppRepo.findById(appId);

        iconView.setImageBitmap(app.queryIcon(getContext()));
        nameView.setText(app.name);
        urlView.setText(app.url);
        // Sizes are measured from disk on each bind, so a rebind after clearing cache or data
        // shows the new totals.
        dataSizeView.setText(TextUtil.formatSize(app.queryDataSize(getContext())));
        cacheSizeView.setText(TextUtil.formatSize(app.queryCacheSize(getContext())));
        dataDirView.setText(app.dataDir);
        desktopSwitch.setChecked(app.config.runInDesktop);
        fullscreenSwitch.setChecked(app.config.runInFullscreen);
        landscapeSwitch.setChecked(app.config.runInLandscape);
        floatButtonSwitch.setChecked(app.config.showFloatButton);
        adblockSwitch.setChecked(app.config.turnOnAdblock);
        blockExternalSwitch.setChecked(app.config.turnOnBlockOpenExternalApp);
        blockWindowSwitch.setChecked(app.config.turnOnBlockOpenWindow);
        keepScreenSwitch.setChecked(app.config.keepScreenOn);
        cacheModeView.setText(app.config.queryCacheMode());
        brightnessView.setText(app.config.queryScreenBrightness());
    }

    public void open(View view) {
        OpenAppActivity.start(getActivity(), appId);
    }

    public void createIcon(View view) {
        // The picker hands back a file path, which onIconPicked stores as the icon.
        ColorPickerActivity.startActivity(getActivity(), this::onIconPicked);
    }

    private void onIconPicked(String path) {

        // The view is set straight from the file, then updateConfig saves the path and rebinds, so
        // the icon is loaded again through queryIcon.
        iconView.setImageBitmap(BitmapUtils.decode(path));
        updateConfig(true, app -> app.icon = path);
    }

    public void updateIcon(View view) {

        // Only these image extensions are offered. On success the chosen Uri goes to the app's
        // updateIcon and the screen rebinds. Any exception leaves the views unchanged and shows
        // its message in a toast.
        DocumentPicker.openDocument(getActivity(), new String[]{"jpg", "jpeg", "png", "webp"}, new DocumentPicker.DocumentCallback() {

            @Override
            public void onFile(Uri uri, String name, long size) {

                try {
                    MiniAppRepo.findById(appId).updateIcon(getActivity(), uri);
                    bindAppInfo();
                } catch (Exception e) {

                    e.printStackTrace();
                    Toast.makeText(getActivity(), "update failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * The dialog is prefilled with the name currently shown.
     */
    public void updateName(View view) {

        DialogHelper.showInputDialog(getActivity(), "", nameView.getText().toString(), new DialogHelper.InputCallback() {

            @Override
            public void onInput(boolean confirmed, String text) {

                // Only a confirmed input is stored. The text is stored as typed, without
                // trimming, and may be empty.
                if (confirmed) {

                    updateConfig(true, (app) -> app.name = text);
                }
            }
        });
    }

    public void updateUrl(View view) {

        DialogHelper.showInputDialog(getActivity(), "", urlView.getText().toString(), new DialogHelper.InputCallback() {

            @Override
            public void onInput(boolean confirmed, String text) {

                // Like the name, the URL is stored exactly as typed, with no trimming or format
                // check.
                if (confirmed) {

                    updateConfig(true, (app) -> app.url = text);
                }
            }
        });
    }

    public void addToDesktop(View view) {

        MiniApp app = MiniAppRepo.findById(appId);
        Icon icon = Icon.createWithBitmap(app.queryIcon(getActivity()));
        ShortcutManager shortcutManager = (ShortcutManager)getContext().getSystemService(Context.SHORTCUT_SERVICE);
        // When the launcher cannot pin shortcuts, the method does nothing and shows no message.
        if (shortcutManager.isRequestPinShortcutSupported()) {

            Intent shortcutIntent = new Intent(getContext(), MiniAppShortcutActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            // The shortcut reopens the app through MiniAppShortcutActivity, keyed by this id.
            shortcutIntent.putExtra("id", app.id);

            // A random id on each call means each tap asks to pin a new shortcut rather than
            // updating an earlier one.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), UUID.randomUUID().toString().replace("-", ""));
            builder.setShortLabel(app.name);
            builder.setIcon(icon);
            builder.setIntent(shortcutIntent);

            ShortcutInfo shortcutInfo = builder.build();
            Intent intent = shortcutManager.createShortcutResultIntent(shortcutInfo);

            // The system sends this broadcast once the shortcut is pinned. FLAG_IMMUTABLE keeps
            // the receiver from altering the wrapped intent.
            PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            IntentSender intentSender = shortcutCallbackIntent.getIntentSender();

            shortcutManager.requestPinShortcut(shortcutInfo, intentSender);
        }
    }

    public void uninstall(View view) {

        // Nothing is removed until the confirm dialog reports a confirmed choice.
        DialogHelper.showConfirmDialog(getActivity(), "Uninstall app?", this::onUninstallConfirmed);
    }

    private void onUninstallConfirmed(boolean confirmed) {

        if (confirmed) {

            MiniAppRepo.findById(appId).uninstall(getContext());
            Toast.makeText(getContext(), "uninstall success", Toast.LENGTH_SHORT).show();
            // The screen closes after uninstalling instead of rebinding.
            finish();
        }
    }

    /**
     * Load, mutate, save, then optionally rebind. callback may be null, which just re-saves the
     * stored app. Because every edit goes through here, each one starts from the latest stored
     * copy.
     */
    private void updateConfig(boolean refreshBinding, Consumer<MiniApp> callback) {

        MiniApp app = MiniAppRepo.findById(appId);
        if (callback != null) callback.accept(app);
        app.save();
        if (refreshBinding) {

            bindAppInfo();
        }
    }

    /**
     * Each toggle reads the switch itself rather than the checked argument; both hold the same
     * value when the listener runs.
     */
    private void onDesktopToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.runInDesktop = desktopSwitch.isChecked());
    }

    private void onFullscreenToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.runInFullscreen = fullscreenSwitch.isChecked());
    }

    private void onLandscapeToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.runInLandscape = landscapeSwitch.isChecked());
    }

    private void onFloatToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.showFloatButton = floatButtonSwitch.isChecked());
    }

    private void onAdblockToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.turnOnAdblock = adblockSwitch.isChecked());
    }

    private void onExternalBlockToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.turnOnBlockOpenExternalApp = blockExternalSwitch.isChecked());
    }

    private void onWindowBlockToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.turnOnBlockOpenWindow = blockWindowSwitch.isChecked());
    }

    private void onKeepScreenToggled(CompoundButton v, boolean checked) {
        updateConfig(false, app -> app.config.keepScreenOn = keepScreenSwitch.isChecked());
    }

    /**
     * The chosen label itself is stored, not a number: picking index 2 stores "+20%", and the
     * rebind then shows queryScreenBrightness.
     */
    public void brightness(View view) {
        final String[] labels = {"Default", "+10%", "+20%", "+30%", "+40%", "+50%"};
        DialogHelper.showChoiceDialog(getActivity(), null, labels, (id) -> onBrightnessPicked(labels, id));
    }

    /**
     * id indexes the same labels array that was passed to the dialog, so it stays within its
     * bounds.
     */
    private void onBrightnessPicked(String[] items, Integer id) {
        updateConfig(true, (app) -> app.config.screenBrightness = items[id]);
    }

    /**
     * Uses the same scheme as brightness: picking index 1 stores the label "Cache Else Network" as
     * cacheMode.
     */
    public void cacheMode(View view) {
        final String[] labels = {"Default", "Cache Else Network", "No Cache"};
        DialogHelper.showChoiceDialog(getActivity(), null, labels, (id) -> onCacheModePicked(labels, id));
    }

    private void onCacheModePicked(String[] items, Integer id) {

        updateConfig(true, (app) -> app.config.cacheMode = items[id]);
    }

    public void clearCache(View view) {

        DialogHelper.showConfirmDialog(getActivity(), "Delete app cache?", this::onCacheCleared);
    }

    private void onCacheCleared(boolean confirmed) {

        if (confirmed) {

            MiniApp app = MiniAppRepo.findById(appId);
            // Empties the cache directory, then rebinds so the cache size shown is measured again.
            FileReset.clearDir(app.queryCacheDir(getContext()));
            Toast.makeText(getContext(), "delete success", Toast.LENGTH_SHORT).show();
            bindAppInfo();
        }
    }

    public void clearData(View view) {

        DialogHelper.showConfirmDialog(getActivity(), "Delete app data?", this::onDataCleared);
    }

    private void onDataCleared(boolean confirmed) {

        if (confirmed) {

            MiniApp app = MiniAppRepo.findById(appId);
            // Works like clearing the cache but targets the data directory; the app entry itself
            // is kept.
            FileReset.clearDir(app.queryDataDir(getContext()));
            Toast.makeText(getContext(), "delete success", Toast.LENGTH_SHORT).show();
            bindAppInfo();
        }
    }
}
