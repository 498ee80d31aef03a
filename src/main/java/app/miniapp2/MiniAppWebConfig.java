/*
 * Adapts a MiniApp to WebViewConfig: desktop mode follows the app's config flag, the container is
 * the one given, and full screen is always off.
 */
package app.miniapp2;

import android.view.ViewGroup;

import com.jalriro.common.webview.WebViewConfig;
import com.jalriro.tincat.module.miniapp.MiniApp;

/**
 * 迷你应用WebView配置
 */
public class MiniAppWebConfig extends WebViewConfig {
    private MiniApp app;
    private ViewGroup container;

    public MiniAppWebConfig(MiniApp app, ViewGroup container) {
        this.app = app;
        this.container = container;
    }

    @Override
    public boolean isRunInDesktop() {
        // Read on each call, so it reflects the app's current config object.
        return app.config.runInDesktop;
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }
}
