/*
 * Builds and wires the browser's popup dialogs: a prompt before a site opens an external app, a
 * text-scale dialog with a live preview, a compact browser menu and a paged tab menu. The tab menu
 * is a dialog fragment whose pager holds three MenuPage entries, and each page creates a
 * MenuFragment that shows one of three layouts and binds listeners only to the buttons that layout
 * contains. Most menu actions dismiss the owning dialog first, then flip a flag in SettingsStore,
 * open another activity, or act on the BrowserTab that all pages share. Setting toggles are
 * followed by resumeCurrPage and, for most, reloadPage on the tab. PDF and JPEG export hand off to
 * PdfExportTask and JpegExportTask, which reach the tab through MenuFragment.getTab.
 */
package app.browser.menu;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.TextUtil;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tincat.browser.Browser;
import com.jalriro.tincat.browser.BrowserTab;
import com.jalriro.tincat.browser.BrowserWebPage;
import com.jalriro.tincat.entity.SiteSetting;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

import app.base.BaseActivity;
import app.list.AdblockRulesActivity;
import app.list.BookmarkFolderActivity;
import app.list.DownloadActivity;
import app.list.HistoryActivity;
import app.list.OfflinePagesActivity;
import app.list.ReadLaterActivity;
import app.list.RequestListActivity;
import app.list.SendContentActivity;
import app.list.SettingsActivity;
import app.list.SiteSettingActivity;
import app.config.AppInfo;
import app.net.AdActions;
import app.res.ColorIds;
import app.res.Defaults;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.ui.SocialActivity;
import app.ui.UrlLauncher;
import app.ui.adapter.MenuLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers and the nested MenuFragment; it keeps no state of its own.
 */
public final class BrowserDialogs {

    /**
     * Asks whether site may open an external app for uri. Allow opens the uri on the device,
     * Cancel only closes, and Block closes and records in SiteSetting that this site is blocked
     * from opening apps, without opening the uri. Every button dismisses the dialog before acting.
     */
    public static void showOpenAppDialog(final BaseActivity c, final String site, final Uri uri) {
        final Dialog dialog = DialogHelper.createActivityDialog(c, LayoutIds.dialogOpenApp);
        // Views are looked up from the window's root view, so the layout must contain the message
        // view and all three button ids.
        View root = dialog.getWindow().getDecorView().getRootView();
        ((TextView) root.findViewById(ViewIds.openAppMessage)).setText("Allow " + site + " to open external App?");
        root.findViewById(ViewIds.openAppAllow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.dismiss(dialog);
                DeviceUtils.openUri(c, uri);
            }
        });
        root.findViewById(ViewIds.openAppCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.dismiss(dialog);
            }
        });
        root.findViewById(ViewIds.openAppBlock).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogHelper.dismiss(dialog);
                SiteSetting.setBlockOpenApp(site, true);
            }
        });
        DialogHelper.show(dialog);
    }

    /**
     * Lets the user pick a text scale as a percentage and passes it to consumer only on Confirm,
     * after saving it with SettingsStore.setTextScale. Cancel closes without saving or calling
     * consumer, and Reset only moves the bar to 100 while the dialog stays open.
     */
    public static void showZoomDialog(final Activity c, final Consumer<Integer> consumer) {
        final Dialog dialog = DialogHelper.createDialog(c, LayoutIds.dialogTextScale);
        View root = dialog.getWindow().getDecorView().getRootView();
        SeekBar seekBar = root.findViewById(ViewIds.zoomSeekBar);
        TextView percentText = root.findViewById(ViewIds.zoomPercent);
        final TextView previewText = root.findViewById(ViewIds.zoomPreview);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                percentText.setText(progress + "%");
                // Progress is a percent, so 150 gives a scale of 1.5 and draws the preview at one
                // and a half times its size, while 0 shrinks it to nothing.
                float scale = progress / 100f;
                previewText.setScaleX(scale);
                previewText.setScaleY(scale);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.findViewById(ViewIds.zoomCancel).setOnClickListener((view) -> DialogHelper.dismiss(dialog));
        root.findViewById(ViewIds.zoomReset).setOnClickListener((view) -> seekBar.setProgress(100));
        // Saving comes before dismissing and notifying, so a consumer that reads SettingsStore
        // already sees the new value.
        root.findViewById(ViewIds.zoomConfirm).setOnClickListener((view) -> {
            SettingsStore.setTextScale(seekBar.getProgress());
            DialogHelper.dismiss(dialog);
            consumer.accept(seekBar.getProgress());
        });
        // Set after the listener is attached, so a change from the bar's starting position updates
        // the percent label and the preview to the stored scale.
        seekBar.setProgress(SettingsStore.getTextScale());
        DialogHelper.show(dialog);
    }

    /**
     * Compact menu for b, whose context must be a BaseActivity or the cast throws. History,
     * read-later and offline-page lists load the URL the user picks into b; the other buttons just
     * open their activity.
     */
    public static void showBrowserMenu(final Browser b) {
        BaseActivity activity = (BaseActivity) b.getContext();
        final Dialog dialog = DialogHelper.createDialog(activity, LayoutIds.dialogBrowserMenu);
        // The dialog is shown before its listeners are attached; all lookups go through the
        // window's decor view.
        DialogHelper.show(dialog);
        View decorView = dialog.getWindow().getDecorView();
        decorView.findViewById(ViewIds.historyButton).setOnClickListener((view) -> {
            DialogHelper.dismiss(dialog);
            HistoryActivity.startActivity(activity, (url) -> b.loadUrl(url));
        });
        decorView.findViewById(ViewIds.readLaterButton).setOnClickListener((view) -> {
            DialogHelper.dismiss(dialog);
            ReadLaterActivity.startActivity(activity, (url) -> b.loadUrl(url));
        });
        decorView.findViewById(ViewIds.offlinePagesButton).setOnClickListener((view) -> {
            DialogHelper.dismiss(dialog);
            OfflinePagesActivity.startActivity(activity, (url) -> b.loadUrl(url));
        });
        decorView.findViewById(ViewIds.downloadsButton).setOnClickListener((view) -> {
            DialogHelper.dismiss(dialog);
            DownloadActivity.start(activity);
        });
        decorView.findViewById(ViewIds.socialButton).setOnClickListener((view) -> {
            DialogHelper.dismiss(dialog);
            SocialActivity.start(activity);
        });
        decorView.findViewById(ViewIds.settingsButton).setOnClickListener((view) -> {
            DialogHelper.dismiss(dialog);
            SettingsActivity.launch(activity);
        });
        // Desktop mode exists only in some layouts, so the icon's presence gates the whole block.
        // The highlight reflects the setting when the menu opens, and the button flips the stored
        // flag without resuming or reloading anything here.
        if (decorView.findViewById(ViewIds.desktopModeIcon) != null) {
            if (SettingsStore.getDesktopMode()) {
                ((ImageView) decorView.findViewById(ViewIds.desktopModeIcon)).setImageResource(Defaults.desktopModeOn);
                ((TextView) decorView.findViewById(ViewIds.desktopModeText)).setTextColor(activity.getColor(ColorIds.highlight));
            }
            decorView.findViewById(ViewIds.desktopModeButton).setOnClickListener((view) -> {
                DialogHelper.dismiss(dialog);
                SettingsStore.setDesktopMode(!SettingsStore.getDesktopMode());
            });
        }
    }

    /**
     * Shows the paged tab menu as a dialog fragment tagged "menu" on the activity's support
     * fragment manager. The lambda receives that fragment and builds the dialog; the pager uses
     * its child fragment manager, so the page fragments belong to the dialog fragment.
     */
    public static void showTabMenu(BrowserTab bt) {
        BaseActivity c = (BaseActivity) bt.getContext();
        DialogHelper.createDialogFragment(f -> {
            Dialog d = DialogHelper.createDialog(c, LayoutIds.dialogTabMenu);
            View root = d.getWindow().getDecorView();
            JViewPager viewPager = root.findViewById(ViewIds.menuPager);
            viewPager.setFragmentManager(f.getChildFragmentManager());
            // With three pages, an offscreen limit of 3 keeps every page's fragment alive while
            // the user swipes between them.
            viewPager.setOffscreenPageLimit(3);
            // Keep this count at three to match the three cases in
            // MenuPage.createFragment. The titles are empty.
            for (int x = 0; x < 3; x++) {
                // Every page gets the same tab and dialog; which layout a page shows is chosen by
                // its position in MenuPage.createFragment.
                viewPager.addPage(new MenuPage("", bt, d), false);
            }
            // Pages are added with false and the adapter is notified once, after the loop.
            viewPager.getAdapter().notifyDataSetChanged();
            TabLayout tabLayout = root.findViewById(ViewIds.menuTabs);
            // Links the tab strip to the pager so picking a tab switches the page and swiping
            // moves the selected tab.
            tabLayout.setupWithViewPager(viewPager);
            return d;
        }).show(c.getSupportFragmentManager(), "menu");
    }

    /**
     * One page of the tab menu. The tab and dialog are shared with the other pages, and dialog is
     * the one every action here dismisses.
     */
    public static class MenuFragment extends Fragment {
        private BrowserTab tab;
        private MenuLayout contentView;
        private Dialog dialog;

        /**
         * Static accessor that gives the export tasks and UserAgentCallback in this package the
         * private tab.
         */
        static BrowserTab getTab(MenuFragment d) {
            return d.tab;
        }

        /**
         * Flips desktop mode, then resumes and reloads the tab's current page.
         */
        private void toggleDesktopMode(View v) {
            DialogHelper.dismiss(dialog);
            SettingsStore.setDesktopMode(!SettingsStore.getDesktopMode());
            tab.resumeCurrPage();
            tab.reloadPage();
        }

        private void openBookmarks(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            BookmarkFolderActivity.openFolder(c, 0L);
        }

        /**
         * Closes the menu before opening the zoom dialog; on Confirm refreshPage resumes the
         * current page, and the new percentage it receives is ignored because it is already
         * stored.
         */
        private void showZoomDialog(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            BrowserDialogs.showZoomDialog(c, this::refreshPage);
        }

        private void refreshPage(Integer v) {
            tab.resumeCurrPage();
        }

        /**
         * Reloads the current page through a translation URL: the page URL is URL-encoded as u and
         * the target language is the default locale's language code, for example "de" under a
         * German locale, with the source set to auto. With a null or empty URL the menu closes and
         * nothing loads.
         */
        private void translatePage(View v) {
            DialogHelper.dismiss(dialog);
            String url = tab.getUrl();
            if (StringUtils.isEmpty(url)) return;
            Locale current = Locale.getDefault();
            String lang = current.getLanguage();
            String translateUrl = "http://translate.google.com/translate?u=" + TextUtil.urlEncode(url) + "&langpair=auto|" + lang + "&complete=1&hl=auto&newwindow=1&ie=UTF-8&oe=UTF-8&prev=/language_tools";
            // Loaded into the current page object with a null second argument rather than through
            // tab.loadUrl.
            tab.getCurrPage().loadUrl(translateUrl, null);
        }

        private void openRequestList(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            // The request list receives the tab itself, not its URL.
            RequestListActivity.launch(c, tab);
        }

        /**
         * Hands the current URL to UrlLauncher; a null or empty URL only closes the menu.
         */
        private void launchUrl(BaseActivity c, View v_) {
            DialogHelper.dismiss(dialog);
            String url = tab.getUrl();
            if (StringUtils.isEmpty(url)) return;
            UrlLauncher.launch(c, url);
        }

        private void openSiteSettings(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            String url = tab.getUrl();
            if (StringUtils.isEmpty(url)) return;
            Uri uri = Uri.parse(url);
            SiteSettingActivity.openSite(c, uri.getHost());
        }

        private void copyUrl(BaseActivity c, View v_) {
            DialogHelper.dismiss(dialog);
            String url = tab.getUrl();
            if (StringUtils.isEmpty(url)) return;
            // The toast confirms the copy; it appears only when there was a URL to copy.
            DeviceUtils.copyToClipboard(c, url);
            Toast.makeText(c, "copy success", Toast.LENGTH_SHORT).show();
        }


        /**
         * Offers fixed labels, and the label itself is what gets stored as the user agent;
         * "Customize" also asks for the custom text.
         */
        private void showUserAgentDialog(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            String[] options = new String[]{
                    "Default",
                    "Android",
                    "iPhone",
                    "iPad",
                    "Chrome PC",
                    "Customize"
            };
            // The callback receives the index of the tapped option.
            DialogHelper.showListDialog(c, null, options, (v_) -> this.onUserAgentSelected(options, c, v_));
        }

        /**
         * x indexes options. "Customize" opens an input dialog prefilled with the stored custom
         * agent, and settings change only if the user confirms, through UserAgentCallback with the
         * label "Customize". Any other label is stored at once and applied by resuming and
         * reloading the current page.
         */
        private void onUserAgentSelected(String[] options, BaseActivity c, Integer x) {
            String ua = options[x];
            if (ua.equals("Customize")) {
                DialogHelper.showInputDialog(c,
                        "user agent",
                        SettingsStore.getCustomUserAgent(),
                        new UserAgentCallback(this, ua)
                );
            } else {
                SettingsStore.setUserAgent(ua);
                tab.resumeCurrPage();
                tab.reloadPage();
            }
        }

        /**
         * Flips block-image mode, then resumes and reloads the current page.
         */
        private void toggleBlockImages(View v) {
            DialogHelper.dismiss(dialog);
            SettingsStore.setBlockImageMode(!SettingsStore.getBlockImageMode());
            tab.resumeCurrPage();
            tab.reloadPage();
        }

        private void openHistory(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            // The URL picked in history loads in this tab.
            HistoryActivity.startActivity(c, this::loadUrlFromSelection);
        }

        /**
         * Saves the current page as a web archive under the app's private files/offline/ folder;
         * if the page has no WebView the menu just closes.
         */
        private void saveOfflinePage(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            WebView webView = tab.getCurrPage().getWebView();
            if (webView == null) return;
            String path = c.getFilesDir().getAbsolutePath() + "/offline/";
            File offlineDir = new File(path);
            // Creates the folder on first use, parent folders included.
            if (offlineDir.exists() == false) offlineDir.mkdirs();
            // String.valueOf turns a null title into "null", and replacing '/' with '_' keeps the
            // title from adding subfolders, so "a/b" becomes "a_b".
            String title = String.valueOf(webView.getTitle()).replace('/', '_');
            // The millisecond suffix keeps two saves of the same title apart: "a_b_" followed by
            // the current millisecond count and ".mht".
            String fileName = path + title + "_" + System.currentTimeMillis() + ".mht";
            webView.saveWebArchive(fileName);
            Toast.makeText(c, "save to offline pages", Toast.LENGTH_SHORT).show();
        }

        private void openOfflinePages(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            // The offline page the user picks loads in this tab.
            OfflinePagesActivity.startActivity(c, this::loadUrl);
        }

        private void loadUrl(String v) {
            tab.loadUrl(v);
        }

        /**
         * Casts the current page to BrowserWebPage; any other page type throws ClassCastException
         * here.
         */
        private void showFindBar(View v) {
            DialogHelper.dismiss(dialog);
            ((BrowserWebPage) tab.getCurrPage()).showFindBar();
        }

        /**
         * Asks the user to create a document named after the tab title plus ".pdf"; export starts
         * only when the picker returns a uri.
         */
        private void exportPdf(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            DocumentPicker.createDocument(c,
                    FileReset.toMimeType("*.pdf"),
                    tab.getTitle() + ".pdf",
                    (uri) -> this.writePdf(c, uri)
            );
        }

        /**
         * PdfExportTask runs off the main thread with the "exporting" message; its onResult toast
         * reports the outcome.
         */
        private void writePdf(BaseActivity c, Uri uri) {
            AsyncTaskUtil.TaskOptions options = new AsyncTaskUtil.TaskOptions();
            options.message = "exporting";
            AsyncTaskUtil.execute(c, options, new PdfExportTask(this, c, uri));
        }

        /**
         * Same flow as exportPdf, producing a JPEG through JpegExportTask.
         */
        private void exportImage(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            DocumentPicker.createDocument(c,
                    FileReset.toMimeType("*.jpg"),
                    tab.getTitle() + ".jpg",
                    (uri) -> this.writeJpeg(c, uri)
            );
        }

        private void writeJpeg(BaseActivity c, Uri uri) {
            AsyncTaskUtil.TaskOptions options = new AsyncTaskUtil.TaskOptions();
            options.message = "exporting";
            AsyncTaskUtil.execute(c, options, new JpegExportTask(this, c, uri));
        }

        private void viewSource(View v) {
            DialogHelper.dismiss(dialog);
            String url = tab.getUrl();
            if (!url.startsWith("http")) return;
            tab.loadUrl("view-source:" + url);
        }

        private void enterFullscreen(View v) {
            DialogHelper.dismiss(dialog);
            // Fullscreen is requested from the tab's Browser, not from the tab.
            tab.getBrowser().enterFullscreen();
        }

        private void loadUrlFromSelection(String v) {
            tab.loadUrl(v);
        }

        private void goBack(View v) {
            DialogHelper.dismiss(dialog);
            tab.goBack();
        }

        private void goForward(View v) {
            DialogHelper.dismiss(dialog);
            tab.goForward();
        }

        /**
         * Shares the page URL; with no URL it shares the app's name and link from
         * AdActions.getAppInfo instead.
         */
        private void shareSite(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            String url = tab.getUrl();
            if (StringUtils.isNotEmpty(url)) {
                DeviceUtils.shareText(c, "Share Site", url);
            } else {
                AppInfo info = AdActions.getAppInfo(c);
                DeviceUtils.shareText(c, "Share " + info.name, info.url);
            }
        }

        private void toggleAdBlock(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            SettingsStore.setAdBlockEnable(!SettingsStore.getAdBlockEnable());
            tab.reloadPage();
            // The flag is read back after toggling, so the toast matches the new state.
            if (SettingsStore.getAdBlockEnable()) {
                Toast.makeText(c, "adblocker enabled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, "adblocker disabled", Toast.LENGTH_SHORT).show();
            }
        }

        private void openDownloadManager(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            DownloadActivity.start(c);
        }

        private void sendUrl(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            SendContentActivity.launch(c, tab.getUrl());
        }

        private void openPreferences(BaseActivity c, View v) {
            DialogHelper.dismiss(dialog);
            SettingsActivity.launch(c);
        }

        /**
         * Only the layout id goes into the arguments bundle; tab and dialog are set directly on
         * the instance. page is a layout resource id, not a pager position.
         */
        public static Fragment newInstance(int page, BrowserTab tab, Dialog d) {
            Fragment f = new MenuFragment();
            Bundle b = new Bundle();
            b.putInt("layout", page);
            f.setArguments(b);

            MenuFragment df = (MenuFragment) f;
            df.tab = tab;
            df.dialog = d;
            return f;
        }

        /**
         * Builds the layout named in the arguments with MenuLayout, then wires each button only if
         * that layout contains it, since the three pages show different subsets. Toggle icons and
         * labels are highlighted when their setting is on at creation; they are not refreshed
         * later because each toggle closes the menu.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.contentView = new MenuLayout(inflater.getContext(), getArguments().getInt("layout"));
            // The host activity must be a BaseActivity; it is captured by the listeners below.
            BaseActivity c = (BaseActivity) getActivity();
            View root = contentView.getRootView();
            if (root.findViewById(ViewIds.desktopModeIcon) != null) {
                if (SettingsStore.getDesktopMode()) {
                    ((ImageView) root.findViewById(ViewIds.desktopModeIcon)).setImageResource(Defaults.desktopModeOn);
                    ((TextView) root.findViewById(ViewIds.desktopModeText)).setTextColor(c.getColor(ColorIds.highlight));
                }
                root.findViewById(ViewIds.desktopModeButton).setOnClickListener(this::toggleDesktopMode);
            }
            if (root.findViewById(ViewIds.bookmarksButton) != null) {
                root.findViewById(ViewIds.bookmarksButton).setOnClickListener((v) -> this.openBookmarks(c, v));
            }
            if (root.findViewById(ViewIds.historyButton) != null) {
                root.findViewById(ViewIds.historyButton).setOnClickListener((v) -> this.openHistory(c, v));
            }
            if (root.findViewById(ViewIds.shareButton) != null) {
                root.findViewById(ViewIds.shareButton).setOnClickListener((v) -> this.shareSite(c, v));
            }
            if (root.findViewById(ViewIds.adBlockIcon) != null) {
                if (SettingsStore.getAdBlockEnable()) {
                    ((ImageView) root.findViewById(ViewIds.adBlockIcon)).setImageResource(Defaults.adBlockOn);
                    ((TextView) root.findViewById(ViewIds.adBlockText)).setTextColor(c.getColor(ColorIds.highlight));
                }
                root.findViewById(ViewIds.adBlockButton).setOnClickListener((v) -> this.toggleAdBlock(c, v));
                // Long-press opens the ad-block rules without closing the menu; returning true
                // consumes the press so the click toggle does not also fire.
                root.findViewById(ViewIds.adBlockButton).setOnLongClickListener((v) -> {
                    AdblockRulesActivity.launch(c);
                    return true;
                });
            }
            if (root.findViewById(ViewIds.downloadsButton) != null) {
                root.findViewById(ViewIds.downloadsButton).setOnClickListener((v) -> this.openDownloadManager(c, v));
            }
            if (root.findViewById(ViewIds.sendUrlButton) != null) {
                root.findViewById(ViewIds.sendUrlButton).setOnClickListener((v) -> this.sendUrl(c, v));
            }
            if (root.findViewById(ViewIds.settingsButton) != null) {
                root.findViewById(ViewIds.settingsButton).setOnClickListener((v) -> this.openPreferences(c, v));
            }
            if (root.findViewById(ViewIds.textScaleButton) != null) {
                root.findViewById(ViewIds.textScaleButton).setOnClickListener((v) -> this.showZoomDialog(c, v));
            }
            if (root.findViewById(ViewIds.translateButton) != null) {
                root.findViewById(ViewIds.translateButton).setOnClickListener((v) -> this.translatePage(v));
            }
            if (root.findViewById(ViewIds.requestListButton) != null) {
                root.findViewById(ViewIds.requestListButton).setOnClickListener((v) -> this.openRequestList(c, v));
            }
            if (root.findViewById(ViewIds.launchUrlButton) != null) {
                root.findViewById(ViewIds.launchUrlButton).setOnClickListener((v) -> this.launchUrl(c, v));
            }
            if (root.findViewById(ViewIds.siteSettingButton) != null) {
                root.findViewById(ViewIds.siteSettingButton).setOnClickListener((v) -> this.openSiteSettings(c, v));
            }
            if (root.findViewById(ViewIds.copyUrlButton) != null) {
                root.findViewById(ViewIds.copyUrlButton).setOnClickListener((v) -> this.copyUrl(c, v));
            }
            if (root.findViewById(ViewIds.userAgentButton) != null) {
                root.findViewById(ViewIds.userAgentButton).setOnClickListener((v) -> this.showUserAgentDialog(c, v));
            }
            // The button's presence gates this block, but the icon and text are looked up
            // separately and so must exist in the same layouts.
            if (root.findViewById(ViewIds.blockImageButton) != null) {
                if (SettingsStore.getBlockImageMode()) {
                    ((ImageView) root.findViewById(ViewIds.blockImageIcon)).setImageResource(Defaults.blockImageOn);
                    ((TextView) root.findViewById(ViewIds.blockImageText)).setTextColor(c.getColor(ColorIds.highlight));
                }
                root.findViewById(ViewIds.blockImageButton).setOnClickListener(v -> this.toggleBlockImages(v));
            }
            if (root.findViewById(ViewIds.saveOfflineButton) != null) {
                root.findViewById(ViewIds.saveOfflineButton).setOnClickListener(v -> this.saveOfflinePage(c, v));
            }
            if (root.findViewById(ViewIds.offlinePagesButton) != null) {
                root.findViewById(ViewIds.offlinePagesButton).setOnClickListener(v -> this.openOfflinePages(c, v));
            }
            if (root.findViewById(ViewIds.bottomBarButton) != null) {
                root.findViewById(ViewIds.bottomBarButton).setOnClickListener(this::showFindBar);
            }
            if (root.findViewById(ViewIds.exportPdfButton) != null) {
                root.findViewById(ViewIds.exportPdfButton).setOnClickListener(v -> this.exportPdf(c, v));
            }
            if (root.findViewById(ViewIds.exportImageButton) != null) {
                root.findViewById(ViewIds.exportImageButton).setOnClickListener(v -> this.exportImage(c, v));
            }
            if (root.findViewById(ViewIds.viewSourceButton) != null) {
                root.findViewById(ViewIds.viewSourceButton).setOnClickListener(this::viewSource);
            }
            if (root.findViewById(ViewIds.fullscreenButton) != null) {
                root.findViewById(ViewIds.fullscreenButton).setOnClickListener(this::enterFullscreen);
            }
            // pauseTabButton calls goBack and resumeTabButton calls goForward.
            if (root.findViewById(ViewIds.pauseTabButton) != null) {
                root.findViewById(ViewIds.pauseTabButton).setOnClickListener(this::goBack);
            }
            if (root.findViewById(ViewIds.resumeTabButton) != null) {
                root.findViewById(ViewIds.resumeTabButton).setOnClickListener(this::goForward);
            }
            // Returns the same MenuLayout root whose children were wired above.
            return contentView.getRootView();
        }
    }
}
