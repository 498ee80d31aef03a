/*
 * Holds the per-mini-app switches that MiniAppActivity reads at start-up and while browsing,
 * stored as JSON inside the mini app record. The two string options are read through their query
 * methods, which fall back to the Default constants when the value is unset.
 */
package com.jalriro.tincat.module.miniapp;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * 微应用配置
 */
public class MiniAppConfig implements Serializable {

    /**
     * 全屏运行
     */
    public boolean runInFullscreen;

    /**
     * 横屏运行，仅当启动一个新进程执行微应用时有效
     */
    public boolean runInLandscape;

    /**
     * 常亮显示
     */
    public boolean keepScreenOn;

    /**
     * 显示浮动按钮
     */
    public boolean showFloatButton;

    /**
     * 运行在桌面模式
     */
    public boolean runInDesktop;

    /**
     * 开启广告屏蔽
     */
    public boolean turnOnAdblock;

    /**
     * 屏蔽新窗口
     */
    public boolean turnOnBlockOpenWindow;

    /**
     * 屏蔽外部应用
     */
    public boolean turnOnBlockOpenExternalApp;

    /**
     * Cache Else Network，
     * Default，
     * No Cache
     */
    public String cacheMode;
    public static final String CacheMode_CacheElseNetwork = "Cache Else Network";
    public static final String CacheMode_Default = "Default";
    public static final String CacheMode_NoCache = "No Cache";

    public String queryCacheMode() {
        // Null or empty reads as Default; any other string passes through unchanged, and
        // MiniApp.queryWebviewCacheMode maps unknown ones to LOAD_NORMAL.
        return StringUtils.isEmpty(cacheMode) ? CacheMode_Default : cacheMode;
    }

    /**
     * 配置屏幕亮度，取值 "Default", "+10%", "+20%", "+30%", "+40%", "+50%"
     */
    public String screenBrightness;

    public static final String ScreenBrightness_Default = "Default";
    public static final String ScreenBrightness_10 = "+10%";
    public static final String ScreenBrightness_20 = "+20%";
    public static final String ScreenBrightness_30 = "+30%";
    public static final String ScreenBrightness_40 = "+40%";
    public static final String ScreenBrightness_50 = "+50%";

    public String queryScreenBrightness() {
        // Null or empty reads as Default; MiniAppActivity treats unknown values like Default as
        // well and leaves brightness unchanged.
        return StringUtils.isEmpty(screenBrightness) ? ScreenBrightness_Default : screenBrightness;
    }
}
