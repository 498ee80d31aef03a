/*
 * Sets up startup state, loads the remote scripts and routes the session entry point. initApp
 * installs the per-request Sid header, the sign-in redirect, the download live filter, the
 * ad-block rules and the locale; in the main process it also adds a QR scan shortcut and a
 * post-login hook. loadScripts fetches the remote config, stores it, then downloads each script
 * URL it lists. setupLiveFilter rebuilds the download listener and runs at startup, after login,
 * after the config fetch and when the order list returns, so the pro or locked variant follows the
 * current account.
 */
package app.browser.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.webkit.WebView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.activity.LanguageActivity;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.NotificationUtil;
import com.jalriro.tincat.component.LaunchParam;
import com.jalriro.tincat.component.MainActivity;
import com.jalriro.tincat.entity.AdblockRule;
import com.jalriro.tincat.entity.Bookmark;

import java.util.Arrays;

import app.download.task.DownloadTasks;
import app.download2.DownloadConfig;
import app.download2.LockedDownloadConfig;
import app.net.AdActions;
import app.net.ApiClient;
import app.net.AuthManager;
import app.ui.OrderListActivity;
import app.ui.TokenVerifier;
import app.base.AppBase;
import app.base.BaseActivity;

import res.Defaults;

/**
 * 应用启动、登录与脚本配置相关的初始化逻辑。
 */
public class AppBootstrap {

    /**
     * 加载远程脚本
     */
    public static void loadScripts(Activity context){
        //获取远程配置并更新脚本
        AdActions.fetchConfig(context, resp->{
            // Saved before the section is read, because getConfigSection re-parses the stored
            // config, so the loop below sees the freshly fetched script list.
            ScriptStore.saveGlobalConfig(resp.toJSONString());
            JSONObject script = ScriptStore.getConfigSection(context, "script");
            for (String key : script.keySet()) {
                if("adblockRule".equals(key)){
                    // Only the ad-block rule file triggers a reload, and only after its download
                    // thread has finished and read the file.
                    ScriptStore.updateScript(context, script.getString(key),(b)-> AdblockRule.init(context));
                }else{
                    ScriptStore.updateScript(context, script.getString(key),null);
                }
            }
            Bookmark.sync(context);
            // Routed through runWhenReady, so the listener is rebuilt only when AdActions invokes
            // this callback.
            AdActions.runWhenReady(context, (b)->setupLiveFilter(context));
        });
    }

    /**
     * 初始化请求头、登录回调、过滤规则与语言; 需要时再设置快捷方式和登录钩子。
     */
    public static void initApp(AppBase appBase, boolean mainProcess){

        Context application = appBase.getApplicationContext();
        //设置请求头, 已登录时附带Sid
        ApiClient.setHeaderProvider((headers)->{
            // Runs for each request; with no signed-in user the Sid header is simply left out.
            UserInfo userInfo = AuthManager.getUserInfo();
            if(userInfo != null){
                headers.put("Sid", userInfo.sid);
            }
        });
        //设置登录拦截器
        ApiClient.setSignInCallback((activity)->{
            AdActions.launchLogin((BaseActivity) activity);
        });
        setupLiveFilter(application);

        //设置Adblock规则
        AdblockRule.init(application);

        //重新设置语言
        appBase.setLocale(LanguageActivity.getLocale());

        if(mainProcess){
            WebView.enableSlowWholeDocumentDraw();

            // Removes every notification channel except the two download channels named here.
            NotificationUtil.deleteChannelsExcept(application, new String[]{"DownloadContent", "DownloadComplete"});

            //设置快捷方式
            ShortcutManager shortcutManager = application.getSystemService(ShortcutManager.class);
            Intent intent = new Intent(application, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(LaunchParam.Intent_Name, LaunchParam.getOpenShortCut(LaunchParam.ShortCut_Type_QRCode, 0L));
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(application, "qrcode")
                    .setShortLabel("Scan QRCode")
                    .setIcon(Icon.createWithResource(application, Defaults.qrcodeIcon))
                    .setIntent(intent)
                    .build();
            // setDynamicShortcuts replaces the whole dynamic list, so afterwards this QR scan
            // shortcut is the only dynamic shortcut.
            shortcutManager.setDynamicShortcuts(Arrays.asList(shortcutInfo));

            //登录成功的钩子函数
            AdActions.registerLoginHook(activity-> {
                // The cached user is cleared before the token check; the verifier's callback then
                // rebuilds the filter, syncs bookmarks and opens the push socket.
                AuthManager.setUserInfo(null);
                TokenVerifier.verify((BaseActivity) activity, ()->{
                    setupLiveFilter(activity);
                    Bookmark.sync(activity);
                    // 连接推送服务
                    PushClient.getInstance().connect(activity.getApplicationContext());
                });});
        }
    }

    /**
     * 如果未登录, 则启动登录页面; 否则打开订单列表, 回调中刷新过滤器并断开推送服务.
     */
    public static void startSession(BaseActivity activity){
        if(AuthManager.getUserInfo() == null){
            AdActions.launchLogin(activity);
        }else{
            // When the order list returns, the filter is rebuilt and the push socket is closed.
            OrderListActivity.startForResult(activity,
                    ()->{
                        setupLiveFilter(activity);
                        PushClient.getInstance().disconnect(activity.getApplicationContext());
                    });
        }
    }

    public static void setupLiveFilter(Context context){

        // Both variants get the same two predicates, which re-read the live matchers from the
        // stored config on each call, so a later config save takes effect without rebuilding.
        if(AdActions.isProUser()) {
            DownloadTasks.setListener(new DownloadConfig((url) -> ScriptStore.isFlvLive(context, url),
                    (url) -> ScriptStore.isTsLive(context, url)));
        }else{
            DownloadTasks.setListener(new LockedDownloadConfig((url) -> ScriptStore.isFlvLive(context, url),
                    (url) -> ScriptStore.isTsLive(context, url)));
        }

    }
}
