package app.net;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.juicer.view.JListView;

import java.util.function.Consumer;

import app.R;
import app.base.BaseActivity;
import app.browser.menu.SettingsStore;
import app.config.AppInfo;
import http.ApiResult;
import http.JsonCallback;

/**
 * Ads, pro status, sign-in and the remote config for the screens. What they front is a plain
 * stand-in: an ad shows nothing and the action it guards runs at once; billing answers unpaid;
 * sign-in takes an account name to the backend, which gives it a session.
 */
public class AdActions {

    // paid state of the billing stand-in: only tests (package app.net) set it
    static boolean paid;

    private static Consumer<Activity> loginHook;

    // the account of the last sign-in, which TokenVerifier makes the signed-in one
    private static UserInfo signIn;

    public static AppInfo getAppInfo(Context context) {
        AppInfo info = new AppInfo();
        info.name = context.getString(R.string.app_name);
        info.key = "Tincat";
        info.url = "https://www.vendor.example/tincat";
        info.shareUrl = info.url;
        info.privacyUrl = "https://www.vendor.example/tincat/privacy";
        return info;
    }

    public static String getFeedbackEmail(Context context) {
        return "feedback@vendor.example";
    }

    public static String getSupportEmail(Context context) {
        return "support@vendor.example";
    }

    public static boolean isProUser() {
        return paid;
    }

    /** Pro users see no ads. */
    public static boolean isAdFree() {
        return isProUser();
    }

    /** Whether pages opened from other apps block ads: the user's ad-block setting. */
    public static boolean isAdBlockEnabled() {
        return SettingsStore.getAdBlockEnable();
    }

    /**
     * Runs action after the ad that free users see first.
     */
    public static void runAction(Activity activity, Runnable action) {
        action.run();
    }

    public static void runWithAd(BaseActivity activity, Runnable action) {
        runAction(activity, action);
    }

    public static void runAfterAd(Activity activity, Runnable action) {
        runAction(activity, action);
    }

    /** Runs callback once the ads are ready: at once, as no ad is loaded. */
    public static void runWhenReady(Context context, Consumer<Boolean> callback) {
        callback.accept(true);
    }

    /** Where ad rows would go into a list that changed: no ad, so the list stays as it is. */
    public static void onListChanged(JListView listView) {
    }

    /** Opens the link of the app's own ad from the remote config. */
    public static void openAd(Context context, JSONObject customAd) {
        DeviceUtils.openUrl(context, customAd.getString("url"));
    }

    /** Fetches the remote config and hands it to callback. */
    public static void fetchConfig(Activity activity, Consumer<JSONObject> callback) {
        ApiClient.sendRequestPost(activity, "https://app-server.example/tincat/v1/app/config", null, new ApiResult(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                callback.accept(data);
            }
        });
    }

    /** The hook that runs after each sign-in, with the screen it happened on. */
    public static void registerLoginHook(Consumer<Activity> hook) {
        loginHook = hook;
    }

    /**
     * Asks for the account and signs it in at the backend; the login hook then takes it up.
     */
    public static void launchLogin(BaseActivity activity) {
        DialogHelper.input(activity, "Sign in with your e-mail", null, new DialogHelper.InputCallback() {
            @Override
            public void onInput(boolean ok, String account) {
                if (!ok) {
                    return;
                }
                JSONObject data = new JSONObject();
                data.put("account", account.trim());
                ApiClient.sendRequestPostDefault(activity, "https://api.backend.example/user/v1/account/signin", data, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject reply, int code) {
                        signIn = reply.to(UserInfo.class);
                        if (loginHook != null) {
                            loginHook.accept(activity);
                        }
                    }
                });
            }
        });
    }

    public static UserInfo getSignIn() {
        return signIn;
    }
}
