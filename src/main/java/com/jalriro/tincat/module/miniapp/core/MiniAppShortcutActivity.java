/*
 * Entry point for a home-screen shortcut to a mini app: it looks the mini app up by the id extra,
 * shows its name and icon for half a second, hands off to MiniAppActivity.launch and then ends its
 * own process. If no mini app is found, a toast is shown and the process exits straight away.
 */
package com.jalriro.tincat.module.miniapp.core;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.tincat.TincatApplication;
import com.jalriro.tincat.module.miniapp.MiniApp;

import resource.ViewIds;
import resource.LayoutIds;

import app.miniapp3.MiniAppRepo;

/**
 * 桌面快捷方式入口
 */
public class MiniAppShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TincatApplication.getInstance(this).prepare();

        super.onCreate(savedInstanceState);

        // 安卓12（API 31）以下安装启动页组件
        if (DeviceUtils.getSdkInt() < Build.VERSION_CODES.S) {
             // Below API 31 the androidx splash screen is installed here; newer versions skip it.
             SplashScreen.installSplashScreen(this);
        }

        setContentView(LayoutIds.miniAppShortcutActivity);

        // 查询小程序
        MiniApp miniApp = MiniAppRepo.findById(getIntent().getLongExtra("id", 0));
        if (miniApp == null) {
            Toast.makeText(this, "app not exists", Toast.LENGTH_SHORT).show();
            exitProcess();
            return;
        }

        // 显示微应用名称和图标
        TextView tvPageTitle = findViewById(ViewIds.appName);
        tvPageTitle.setText(miniApp.name);
        ImageView ivMinappIcon = findViewById(ViewIds.appIcon);
        Glide.with(getApplicationContext())
                .load(miniApp.queryIcon(this))
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .into(ivMinappIcon);

        // The half-second delay keeps the name and icon on screen before the launch.
        AsyncTaskUtil.runAfterDelay(this, 500, () -> launchApp(miniApp));
    }

    /**
     * launch() runs first; this process is ended half a second after it returns, not at once.
     */
    private void launchApp(MiniApp miniApp) {
        // 启动微应用
        MiniAppActivity.launch(this, miniApp, miniApp.url);
        // 退出当前进程
        AsyncTaskUtil.runAfterDelay(this, 500, () -> exitProcess());
    }

    private void exitProcess() {
        finish();
        // finish() alone would leave the process running; System.exit ends it.
        System.exit(0);
    }
}
