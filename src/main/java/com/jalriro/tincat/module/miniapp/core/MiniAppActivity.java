/*
 * Runs a mini app's web page inside a CommonWebView, either in one of nine process slots or as a
 * child page. launch() picks the target: it brings back an existing task whose base intent carries
 * the same mini app id, otherwise it takes the lowest idle process name and starts the matching
 * ActivityN subclass with exitOnFinish true. onCreate reads the mini app JSON, URL and flag from
 * the intent, applies the config (data directory suffix, brightness, orientation, screen-on, float
 * button) and loads the URL. Links the page opens go through startUrlActivity into new instances
 * with exitOnFinish false. When an instance with exitOnFinish set finishes, onDestroy ends its
 * process so the slot reads as idle again.
 */
package com.jalriro.tincat.module.miniapp.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.UriHelper;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.CommonWebViewCallback;
import com.jalriro.common.webview.DomInfo;
import com.jalriro.tincat.TincatApplication;
import com.jalriro.tincat.entity.AdblockRule;
import com.jalriro.tincat.module.miniapp.MiniApp;
import com.jalriro.tincat.module.miniapp.MiniAppConfig;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import resource.ViewIds;
import resource.LayoutIds;

import app.browser.menu.BrowserDialogs;

import app.miniapp2.MiniAppWebConfig;

import app.base.BaseActivity;

/**
 * 微应用启动器
 */
public class MiniAppActivity extends BaseActivity {

    private static final String TAG = MiniAppActivity.class.getSimpleName();

    // 当前webview
    private CommonWebView webView;

    private String url;

    private ProgressBar progressBar;

    // 微应用
    private MiniApp miniApp;

    private View floatButton;

    /**
     * launch() sets this true and startUrlActivity passes false; it gates the data suffix,
     * landscape mode and the process exit.
     */
    private boolean exitOnFinish;

    // Set once the WebView data suffix is set in this process; a recreated activity sets it no more.
    private static boolean dataSuffixSet;

    @Override
    public void finishActivity() {
        // Routes the base class's finish request through the history check, so a close first steps
        // back in the WebView.
        goBackOrFinish();
    }

    private void onNavigationChanged() {
    }

    // 返回上个页面或关闭页面
    public void goBackOrFinish() {
        final boolean canGoBack = webView.canGoBack();
        // The page stays open while the WebView has history, with any load in progress stopped
        // before going back; the activity finishes once there is nothing left to go back to.
        if (canGoBack) {
            webView.stopLoading();
            webView.goBack();
            return;
        }
        finish();
    }

    // 悬浮按钮，隐藏
    public void floatButtonHide(View view) {
        floatButton.setVisibility(View.GONE);
        // The button returns after about three seconds: the background task only sleeps, and
        // onResult restores visibility, with no progress dialog shown.
        AsyncTaskUtil.TaskOptions taskOptions = new AsyncTaskUtil.TaskOptions();
        taskOptions.showDialog = false;
        AsyncTaskUtil.execute(this, taskOptions, new AsyncTaskUtil.BackgroundTask() {
            @Override
            public Object doInBackground(AsyncTaskUtil.TaskRunner progressCallback) {
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResult(Object result) {
                if (floatButton != null) {
                    floatButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // 悬浮按钮，更多操作
    public void floatButtonMore(View view) {
        // Each dialog action dismisses the dialog first and then acts on the WebView's current
        // page.
        final Dialog dialog = DialogHelper.create(this, LayoutIds.floatButtonMoreDialog);
        final View contentView = dialog.getWindow().getDecorView().getRootView();
        contentView.findViewById(ViewIds.reload).setOnClickListener(v -> onReloadClick(dialog, v));
        contentView.findViewById(ViewIds.copyUrl).setOnClickListener(v -> onCopyUrlClick(dialog, v));
        contentView.findViewById(ViewIds.share).setOnClickListener(v -> onShareClick(dialog, v));
        DialogHelper.show(dialog);
    }

    private void init() {
        final MiniAppActivity that = this;
        // Binds the WebView to the mini app's config and container view and answers its events:
        // close, download, back, long press, external apps, new windows, ad blocking and progress.
        // After setup, the cache mode is applied from MiniApp.queryWebviewCacheMode.
        this.webView.setup(new MiniAppWebConfig(miniApp, findViewById(ViewIds.container)), new CommonWebViewCallback(webView) {

            @Override
            public void onCloseWindow() {
                that.finish();
            }

            @Override
            public void onDownload(String url, String contentDisposition, String mimetype, long contentLength) {
                DeviceUtils.download(that, url);
            }

            @Override
            public void onBack() {
                that.goBackOrFinish();
            }

            @Override
            public void onLongPress(DomInfo domInfo) {
                Activity context = that;
                List<String> items = new LinkedList<String>();
                // Each option is added only when the pressed element supplies its data, so a press
                // with no link, image or selector returns without a dialog.
                if (StringUtils.isNotEmpty(domInfo.aHref)) {
                    items.add("Copy Url");
                }
                if (StringUtils.isNotEmpty(domInfo.imgSrc)) {
                    items.add("Open Image");
                    items.add("Search Google For This Image");
                }
                if (StringUtils.isNotEmpty(domInfo.selector)) {
                    items.add("Inspect Element And Delete");
                }
                if (items.isEmpty()) {
                    return;
                }
                // The chosen index is looked up in the same items list, so the handler below
                // matches by label rather than position.
                DialogHelper.showItems(context, null, items.toArray(new String[items.size()]), option -> onMenuItemSelected(items, context, domInfo, option));
            }

            // Copy Url copies the link and confirms with a toast; both image options open a new
            // page through startUrlActivity; other labels do nothing.
            private void onMenuItemSelected(List<String> items, final Activity context, DomInfo domInfo, Integer option) {
                final String text = items.get(option);
                switch (text) {
                    case "Copy Url":
                        DeviceUtils.copyToClipboard(context, domInfo.aHref);
                        Toast.makeText(context, "copy to clipboard", Toast.LENGTH_SHORT).show();
                        break;
                    case "Open Image":
                        that.startUrlActivity(domInfo.imgSrc);
                        break;
                    case "Search Google For This Image":
                        // The image address is URL-encoded so it can sit inside the query
                        // parameter.
                        that.startUrlActivity("https://images.google.com/searchbyimage?image_url=" + TextUtil.urlEncode(domInfo.imgSrc));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public int adjustValue(int value) {
                return 0;
            }

            @Override
            public void onOpenExternalApp(WebResourceRequest webResourceRequest) {
                // Nothing happens while the WebView has no current URL, since the source host is
                // taken from that URL.
                if (StringUtils.isEmpty(webView.getUrl())) {
                    return;
                }
                if (miniApp.config.turnOnBlockOpenExternalApp) {
                    Toast.makeText(that, "block open external app", Toast.LENGTH_SHORT).show();
                } else {
                    // Passes the current page's host together with the requested URI to the
                    // open-app dialog.
                    String from = UriHelper.parse(webView.getUrl()).getHost();
                    BrowserDialogs.showOpenAppDialog(that, from, webResourceRequest.getUrl());
                }
            }

            @Override
            public boolean onOpenUrl(WebResourceRequest webResourceRequest) {
                // Each such URL opens in a new instance of this activity instead of this WebView,
                // and true is returned after handing it over.
                that.startUrlActivity(webResourceRequest.getUrl().toString());
                return true;
            }

            @Override
            public boolean canOpenWindow(String url) {
                // A window request without a URL is allowed even when window blocking is on.
                if (StringUtils.isEmpty(url)) {
                    return true;
                }
                if (miniApp.config.turnOnBlockOpenWindow) {
                    Toast.makeText(that, "block open tab", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }

            @Override
            public boolean shouldBlockRequest(String url) {
                // Blocks a request only when the mini app has ad blocking on and
                // AdblockRule.canBlock accepts the URL.
                return miniApp.config.turnOnAdblock && AdblockRule.canBlock(url);
            }

            @Override
            public void onPageStarted(String url) {
                that.onNavigationChanged();
            }

            @Override
            public void onPageFinished(String finishedUrl) {
                progressBar.setVisibility(View.GONE);
                that.onNavigationChanged();
            }

            @Override
            public void onProgressChanged(int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows while loading and hides at 100; onPageFinished hides it as well.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        //  修改webview的属性
        this.webView.getSettings().setCacheMode(miniApp.queryWebviewCacheMode());
    }

    // 复制链接
    private void onCopyUrlClick(Dialog dialog, View view) {
        DialogHelper.dismiss(dialog);
        DeviceUtils.copyToClipboard(this, webView.getUrl());
        Toast.makeText(this, "copy success", Toast.LENGTH_SHORT).show();
    }

    // 刷新页面，取消加载
    private void onReloadClick(Dialog dialog, View view) {
        DialogHelper.dismiss(dialog);
        webView.stopLoading();
        // Stops any load in progress, then reloads the current page.
        webView.reload();
    }

    // 分享
    private void onShareClick(Dialog dialog, View view) {
        DialogHelper.dismiss(dialog);
        DeviceUtils.shareText(this, "Share Site", webView.getUrl());
    }

    // 打开新页面
    private void startUrlActivity(String url) {
        // Reuses this.getClass(), so a child of ActivityN is another ActivityN carrying the same
        // mini app JSON; with exitOnFinish false, the child sets no data suffix, keeps its
        // orientation and does not end the process.
        Intent intent = new Intent(this, this.getClass());
        intent.putExtra("app", JSON.toJSONString(miniApp));
        intent.putExtra("url", url);
        intent.putExtra("exitOnFinish", false);
        startActivity(intent);
    }

    /**
     * 启动微应用进程
     *
     * @param context 当前Activity
     * @param miniApp 微应用
     * @param url     默认加载url
     */
    public static void launch(Activity context, MiniApp miniApp, String url) {
        Log.d(TAG, "启动小程序进程: " + JSON.toJSONString(miniApp));
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 判断该微应用是否已在运行的任务中
        List<ActivityManager.AppTask> appTaskList = manager.getAppTasks();
        for (ActivityManager.AppTask appTask : appTaskList) {
            // For every ActivityN the class name is MiniAppActivity's name followed by $ActivityN,
            // so this contains check matches all of them.
            if (appTask.getTaskInfo().baseActivity != null && appTask.getTaskInfo().baseActivity.getClassName().contains(MiniAppActivity.class.getName())) {
                // 判断是否为需要跳转的微应用
                String appJson = appTask.getTaskInfo().baseIntent.getStringExtra("app");
                if (StringUtils.isNotEmpty(appJson)) {
                    MiniApp app = JSON.parseObject(appJson, MiniApp.class);
                    // Tasks are matched by the mini app id in their base intent's JSON; a match is
                    // resumed by restarting that base intent, and nothing new is launched.
                    if (app.id == miniApp.id) {
                        Log.d(TAG, "进程已存在: " + appJson);
                        context.startActivity(appTask.getTaskInfo().baseIntent);
                        return;
                    }
                }
            }
        }

        // 目前支持9个进程
        final int processCountLimit = 9;
        // Keys run from <package>:miniapp0 to <package>:miniapp8; TreeMap keeps them sorted, so
        // the idle search below takes the lowest free number.
        Map<String, Boolean> activityProcessMap = new TreeMap<>();
        for (int i = 0; i < processCountLimit; i++) {
            activityProcessMap.put(context.getPackageName() + ":miniapp" + i, false);
        }
        int existsCount = 0;
        // 标记已在运行的微应用进程
        List<ActivityManager.RunningAppProcessInfo> activityProcessList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : activityProcessList) {
            Log.d(TAG, "当前进程: " + appProcess.processName);
            // Only running processes whose names match a key are counted; other processes are
            // logged and ignored.
            if (activityProcessMap.containsKey(appProcess.processName)) {
                activityProcessMap.put(appProcess.processName, true);
                existsCount++;
            }
        }
        Log.d(TAG, "进程列表: " + JSON.toJSONString(activityProcessMap, JSONWriter.Feature.PrettyFormat));
        Log.d(TAG, "进程existsCount = " + existsCount);

        // When all nine names are in use there is no free slot, so the user gets a toast and
        // nothing starts.
        if (existsCount >= processCountLimit) {
            Toast.makeText(context, "allow up to ${count} microapp at the same time".replace("${count}", processCountLimit + ""), Toast.LENGTH_SHORT).show();
            return;
        }
        String activityProcessName = null;
        // Example: with :miniapp0 and :miniapp1 running, existsCount is 2 and the first false key
        // is :miniapp2.
        for (String processName : activityProcessMap.keySet()) {
            if (activityProcessMap.get(processName)) continue;
            activityProcessName = processName;
            break;
        }
        Log.d(TAG, "目标空闲进程: " + activityProcessName);

        try {
            String activityName = Activity0.class.getName();
            // Replaces the trailing digit of Activity0's name with the process name's last
            // character, so :miniapp2 gives MiniAppActivity$Activity2; this depends on ActivityN
            // being paired with process N and on slot numbers being one digit.
            activityName = activityName.substring(0, activityName.length() - 1) + activityProcessName.charAt(activityProcessName.length() - 1);
            Intent intent = new Intent(context, Class.forName(activityName));
            intent.putExtra("app", JSON.toJSONString(miniApp));
            intent.putExtra("url", url);
            intent.putExtra("exitOnFinish", true);
            // NEW_TASK starts the mini app in its own task, which the task scan above finds on the
            // next launch of the same id.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 每个类对应一个微应用进程，类名末位数字与进程名末位数字一致
    public static class Activity0 extends MiniAppActivity {
    }

    public static class Activity1 extends MiniAppActivity {
    }

    public static class Activity2 extends MiniAppActivity {
    }

    public static class Activity3 extends MiniAppActivity {
    }

    public static class Activity4 extends MiniAppActivity {
    }

    public static class Activity5 extends MiniAppActivity {
    }

    public static class Activity6 extends MiniAppActivity {
    }

    public static class Activity7 extends MiniAppActivity {
    }

    public static class Activity8 extends MiniAppActivity {
    }

    public static class Activity9 extends MiniAppActivity {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TincatApplication.getInstance(this).prepare();

        // The app extra must hold the mini app JSON; url and exitOnFinish come from the extras
        // that launch() and startUrlActivity set.
        url = getIntent().getStringExtra("url");
        miniApp = JSON.parseObject(getIntent().getStringExtra("app"), MiniApp.class);
        exitOnFinish = getIntent().getBooleanExtra("exitOnFinish", false);
        super.onCreate(savedInstanceState);

        // 设置任务描述
        Bitmap icon = this.miniApp.queryIcon(this);
        // The recents card uses the mini app's name, its icon and the colour sampled from that
        // icon.
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(this.miniApp.name, icon, this.miniApp.queryIconBackgroundColor(icon));
        setTaskDescription(taskDescription);

        // 独立页面缓存数据目录
        if (exitOnFinish && !dataSuffixSet) {
            // WebView.setDataDirectorySuffix has to run before any WebView is created in the
            // process, which is why it comes before setContentView inflates the WebView; the
            // suffix makes the data land in MiniApp.queryCacheDir.
            WebView.setDataDirectorySuffix(miniApp.dataDir);
            dataSuffixSet = true;
        }

        setContentView(LayoutIds.miniAppActivity);

        // 设置屏幕亮度
        final int brightness = DeviceUtils.getScreenBrightness(this);
        // Scales the current brightness by the chosen percentage and truncates: a reading of 200
        // at +10% becomes (int)(200 * 1.1f) = 220. Default and unknown values leave it unchanged.
        switch (miniApp.config.queryScreenBrightness()) {
            case MiniAppConfig.ScreenBrightness_10:
                DeviceUtils.setScreenBrightness(this, (int) (brightness * 1.1f));
                break;
            case MiniAppConfig.ScreenBrightness_20:
                DeviceUtils.setScreenBrightness(this, (int) (brightness * 1.2f));
                break;
            case MiniAppConfig.ScreenBrightness_30:
                DeviceUtils.setScreenBrightness(this, (int) (brightness * 1.3f));
                break;
            case MiniAppConfig.ScreenBrightness_40:
                DeviceUtils.setScreenBrightness(this, (int) (brightness * 1.4f));
                break;
            case MiniAppConfig.ScreenBrightness_50:
                DeviceUtils.setScreenBrightness(this, (int) (brightness * 1.5f));
                break;
            case MiniAppConfig.ScreenBrightness_Default:
            default:
                break;
        }

        // 横屏模式仅在独立进程窗口才生效
        if (exitOnFinish && miniApp.config.runInLandscape) {
            // The orientation is requested only when it differs from the current request.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // 常亮显示
        if (miniApp.config.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Views exist only after setContentView; init() and the progress callbacks need webView
        // and progressBar to be assigned first.
        this.webView = findViewById(ViewIds.webView);
        this.progressBar = findViewById(ViewIds.progressBar);
        this.floatButton = findViewById(ViewIds.floatButton);
        this.floatButton.setVisibility(miniApp.config.showFloatButton ? View.VISIBLE : View.GONE);

        init();
        // The URL is loaded only after init() has installed the callbacks and the cache mode.
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView and clears the field, which the null check in onResume relies on.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (exitOnFinish && isFinishing()) {
            // Ending the dedicated process frees its slot, so launch() treats the slot as idle
            // again. A recreated activity (not finishing) keeps its process.
            System.exit(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
        // 恢复全屏始终隐藏
        if (miniApp.config.runInFullscreen) {
            // The flags are set again on each resume; immersive sticky lets a swipe show the
            // system bars briefly before they hide.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
