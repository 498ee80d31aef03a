/*
 * Supplies one browser page's web view configuration by overriding WebViewConfig getters. Eight
 * getters read SettingsStore on every call and this class keeps no copy, so a setting changed in
 * the menu takes effect the next time the configuration is read. Only the full-screen container
 * and the incognito flag are fixed when the object is built. getUserAgent turns the stored agent
 * label into a fixed string, the stored custom agent, or null.
 */
package com.jalriro.tincat.browser;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalriro.common.webview.WebViewConfig;

import app.browser.menu.SettingsStore;

/**
 * A browser page's web view settings: the user's browser settings, read each time they are applied.
 */
public class PageWebSettings extends WebViewConfig {

    /**
     * Fixed agent strings that getUserAgent returns for the matching labels; SettingsStore holds
     * the label text, not these strings.
     */
    private static final String ANDROID = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
    private static final String IPAD = "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
    private static final String CHROME_PC = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * getContainer hands this view group out as given; the constructor does not check it.
     */
    private final FrameLayout fullscreenContainer;

    private final boolean incognito;

    public PageWebSettings(FrameLayout fullscreenContainer, boolean incognito) {
        this.fullscreenContainer = fullscreenContainer;
        this.incognito = incognito;
    }

    @Override
    public ViewGroup getContainer() {
        return fullscreenContainer;
    }

    @Override
    public boolean isFullScreen() {
        // True whatever the stored settings hold; full-screen content goes into the container
        // above.
        return true;
    }

    @Override
    public boolean isRunInDesktop() {
        return SettingsStore.getDesktopMode();
    }

    @Override
    public boolean enableJavaScript() {
        return SettingsStore.getJavaScriptEnable();
    }

    /**
     * The agent for the label the user chose; "Default" keeps the web view's own.
     */
    @Override
    public String getUserAgent() {
        // Labels must match exactly, including case; "Default" and any unknown label fall through
        // to null, and "Customize" passes the stored custom agent through unchanged.
        switch (SettingsStore.getUserAgent()) {
            case "Android":
                return ANDROID;
            case "iPhone":
                return IPHONE;
            case "iPad":
                return IPAD;
            case "Chrome PC":
                return CHROME_PC;
            case "Customize":
                return SettingsStore.getCustomUserAgent();
            default:
                return null;
        }
    }

    @Override
    public int getTextZoom() {
        // The stored text scale is passed through unchanged, with no range check here.
        return SettingsStore.getTextScale();
    }

    @Override
    public boolean isBlockImages() {
        return SettingsStore.getBlockImageMode();
    }

    @Override
    public boolean isAcceptThirdPartyCookies() {
        return SettingsStore.getAcceptThirdPartyCookies();
    }

    @Override
    public boolean isSafeBrowsingEnabled() {
        return SettingsStore.getSafeBrowsingEnabled();
    }

    @Override
    public boolean isIgnoreSslError() {
        return SettingsStore.getIgnoreSSLError();
    }

    @Override
    public boolean isIncognito() {
        // Set once in the constructor, unlike the stored settings, so a page's incognito state
        // cannot change after the page is created.
        return incognito;
    }
}
