/*
 * Persists browser preferences as individual key-value entries, and each setter writes the key its
 * getter reads. Getters supply defaults when a key has never been written, so renaming a key
 * string makes previously saved values unreachable through it.
 */
package app.browser.menu;

import android.content.Context;

import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.KeyValueUtil;

public final class SettingsStore {
    /**
     * Read back by getExitConfirm, which treats an unset key as true.
     */
    public static void setExitConfirm(boolean exitConfirm) {
        KeyValueUtil.put("ExitConfirm", exitConfirm);
    }


    public static void setForcePageScalable(boolean forcePageScalable) {
        KeyValueUtil.put("ForcePageScalable", forcePageScalable);
    }

    public static void setIgnoreSSLError(boolean ignoreSSLError) {
        KeyValueUtil.put("IgnoreSSLError", ignoreSSLError);
    }

    public static void setJavaScriptEnable(boolean javaScriptEnable) {
        KeyValueUtil.put("JavaScriptEnable", javaScriptEnable);
    }

    public static void setKeepScreenOn(boolean keepScreenOn) {
        KeyValueUtil.put("KeepScreenOn", keepScreenOn);
    }

    /**
     * Stored as free text; isTablet treats only the exact value Tablet as tablet layout.
     */
    public static void setLayoutMode(String layoutMode) {
        KeyValueUtil.put("LayoutMode", layoutMode);

    }

    public static void setPopupBlockEnable(boolean popupBlockEnable) {
        KeyValueUtil.put("PopupBlockEnable", popupBlockEnable);
    }

    /**
     * Read back with a default of false; eight of the fourteen boolean getters here default to
     * true instead.
     */
    public static void setRestoreTabsOnStartup(boolean restoreTabsOnStartup) {
        KeyValueUtil.put("RestoreTabsOnStartup", restoreTabsOnStartup);

    }

    public static void setSafeBrowsingEnabled(boolean safeBrowsingEnabled) {
        KeyValueUtil.put("SafeBrowsingEnabled", safeBrowsingEnabled);
    }

    public static void setSpeedupNav(boolean speedupNav) {
        KeyValueUtil.put("SpeedupNav", speedupNav);
    }

    /**
     * Saved under TextScale; getTextScale returns 100 until a value is stored.
     */
    public static void setTextScale(int textZoom) {
        KeyValueUtil.put("TextScale", textZoom);
    }

    public static void setToolbarLayout(String toolbarLayout) {
        KeyValueUtil.put("ToolbarLayout", toolbarLayout);
    }

    /**
     * Kept under Setting_UserAgent, separate from the Custom_UserAgent entry.
     */
    public static void setUserAgent(String userAgent) {
        KeyValueUtil.put("Setting_UserAgent", userAgent);
    }

    /**
     * Returns null until setCustomUserAgent has stored a value.
     */
    public static String getCustomUserAgent(){
        return KeyValueUtil.getString("Custom_UserAgent", null);
    }

    /**
     * With no stored choice, the default is derived from the device on each call, so a tablet
     * reports Tablet and a phone reports Phone until the user saves a mode.
     */
    public static String getLayoutMode(Context context) {
        return KeyValueUtil.getString("LayoutMode", DeviceUtils.isTabletDevice(context) ? "Tablet" : "Phone");
    }

    public static int getTextScale() {
        return KeyValueUtil.getInt("TextScale", 100);
    }

    public static String getToolbarLayout(Context context) {
        return KeyValueUtil.getString("ToolbarLayout", "Bottom");
    }

    public static String getUserAgent() {
        return KeyValueUtil.getString("Setting_UserAgent", "Android");
    }


    public static boolean getAcceptThirdPartyCookies() {
        return KeyValueUtil.getBoolean("AcceptThirdPartyCookies", true);
    }

    /**
     * Ad blocking, app lock, image blocking and desktop mode all stay off until their setters
     * store true.
     */
    public static boolean getAdBlockEnable() {
        return KeyValueUtil.getBoolean("AdBlockEnable", false);
    }

    public static boolean getAppLockEnable() {
        return KeyValueUtil.getBoolean("AppLockEnable", false);
    }

    public static boolean getBlockImageMode() {
        return KeyValueUtil.getBoolean("BlockImageMode", false);
    }

    public static boolean getDesktopMode() {
        return KeyValueUtil.getBoolean("DesktopMode", false);
    }

    /**
     * Exit confirmation, page scaling, JavaScript, keep-screen-on, popup blocking, safe browsing,
     * navigation speedup and third-party cookies default to on, so false must be stored explicitly
     * to turn them off.
     */
    public static boolean getExitConfirm() {
        return KeyValueUtil.getBoolean("ExitConfirm", true);
    }

    public static boolean getForcePageScalable() {
        return KeyValueUtil.getBoolean("ForcePageScalable", true);
    }

    // 默认不忽略证书错误, 需用户主动开启
    public static boolean getIgnoreSSLError() {
        return KeyValueUtil.getBoolean("IgnoreSSLError", false);
    }

    public static boolean getJavaScriptEnable() {
        return KeyValueUtil.getBoolean("JavaScriptEnable", true);
    }

    public static boolean getKeepScreenOn() {
        return KeyValueUtil.getBoolean("KeepScreenOn", true);
    }

    public static boolean getPopupBlockEnable() {
        return KeyValueUtil.getBoolean("PopupBlockEnable", true);
    }

    public static boolean getRestoreTabsOnStartup() {
        return KeyValueUtil.getBoolean("RestoreTabsOnStartup", false);
    }

    public static boolean getSafeBrowsingEnabled() {
        return KeyValueUtil.getBoolean("SafeBrowsingEnabled", true);
    }

    public static boolean getSpeedupNav() {
        return KeyValueUtil.getBoolean("SpeedupNav", true);
    }


    /**
     * Any other stored value, including a different letter case such as tablet, counts as phone
     * layout.
     */
    public static boolean isTablet(Context context) {
        return "Tablet".equals(getLayoutMode(context));
    }

    public static void setAcceptThirdPartyCookies(boolean acceptThirdPartyCookies) {
        KeyValueUtil.put("AcceptThirdPartyCookies", acceptThirdPartyCookies);
    }

    public static void setAdBlockEnable(boolean adBlockEnable) {
        KeyValueUtil.put("AdBlockEnable", adBlockEnable);

    }

    public static void setAppLockEnable(boolean appLockEnable) {
        KeyValueUtil.put("AppLockEnable", appLockEnable);
    }

    public static void setBlockImageMode(boolean blockImageMode) {
        KeyValueUtil.put("BlockImageMode", blockImageMode);

    }

    public static void setCustomUserAgent(String agent) {
        KeyValueUtil.put("Custom_UserAgent", agent);
    }

    public static void setDesktopMode(boolean desktopMode) {
        KeyValueUtil.put("DesktopMode", desktopMode);
    }
}
