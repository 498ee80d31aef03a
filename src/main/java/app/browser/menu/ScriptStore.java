/*
 * Serves the remote config and the script files it names. The config is JSON text stored under
 * Global_Config, with config.json as fallback, and it is re-parsed on every lookup. Its script
 * section maps keys to URLs, and the last path segment of each URL names a file in app-private
 * storage. updateScript fills those files on background threads, and the readers return the cached
 * text, with hidden-element styles added for the page host in getTincatScript. The constant
 * section's matchers decide whether a download URL is an FLV or TS live stream.
 */
package app.browser.menu;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.tincat.entity.DomBlock;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * JS脚本控制类
 */
public final class ScriptStore {
    private static final String tag = "ScriptStore";

    static String getTag() {
        return tag;
    }


    //获取广告规则
    public static synchronized String getAdblockRule(Context context){
        // Any failure, including a missing section, key or file, yields an empty string rather
        // than null.
        try {
            JSONObject script = ScriptStore.getConfigSection(context, "script");
            String adblockRule = readScriptFile(context, script.getString("adblockRule"));          //读取广告规则
            if(!StringUtils.isEmpty(adblockRule)){
                return adblockRule;
            }
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * An empty or missing stored value falls back to config.json; if that read fails, an empty
     * object is returned.
     */
    private static synchronized JSONObject loadConfig(Context context) {
        String config = KeyValueUtil.getString("Global_Config", null);
        if(StringUtils.isEmpty(config)){
            try {
                config = FileReset.readText(context, "config.json");
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        return JSON.parseObject(config);
    }

    public static synchronized JSONObject getConfigSection(Context context, String modelId){
        return loadConfig(context).getJSONObject(modelId);
    }

    /**
     * 获取脚本
     * @param enableAdBlocker  是否启用广告屏蔽
     */
    public static synchronized String getTincatScript(Context context, WebView webView, boolean enableAdBlocker) {
        try {
            JSONObject script = ScriptStore.getConfigSection(context, "script");
            String tincatScript = readScriptFile(context, script.getString("tincat"));    //读取tincat脚本
            // With no cached script file the method returns null before any substitution.
            if(StringUtils.isEmpty(tincatScript)) {
                return null;
            }
            // The boolean becomes the text true or false, so the script receives a JS boolean
            // literal.
            tincatScript = tincatScript.replace("${EnableAdBlocker}", "" + enableAdBlocker);

            //把当前站点匹配到的隐藏样式通过JS注入到页面上
            String url = webView.getUrl();
            if(StringUtils.isNotEmpty(url)){
                Uri uri = Uri.parse(url);
                List<DomBlock> list = DomBlock.getDomBlockList(uri.getHost());
                if(!list.isEmpty()){
                    StringBuilder sb2 = new StringBuilder();
                    // Backslashes are doubled before quotes are escaped; in the reverse order, the
                    // backslash added for each quote would be doubled as well. For example
                    // a[title="x"] becomes a[title=\"x\"]{display:none !important}.
                    for (DomBlock domBlock : list) {
                        // 转义反斜杠和双引号, 保证选择器能放进JS字符串
                        sb2.append(domBlock.selector.replace("\n", "").replace("\\", "\\\\").replace("\"", "\\\""));
                        sb2.append("{display:none !important}");
                    }
                    // All rules go into a single style element appended to the head, inside an
                    // immediately invoked function.
                    tincatScript += "(function(){${code}})();".replace("${code}",
                            "var style = document.createElement(\"style\");style.innerHTML = \"${innerHTML}\";document.getElementsByTagName(\"HEAD\").item(0).appendChild(style);".replace("${innerHTML}", sb2.toString()));
                }
            }

            return tincatScript;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing constant section ends in the catch and returns an empty array.
     */
    public static synchronized JSONArray getExtendMatchers(Context context){
        try {
            JSONObject constant = ScriptStore.getConfigSection(context, "constant");
            return constant.getJSONArray("extendMatchers");
        } catch (Exception e) {}
        return new JSONArray();
    }

    public static synchronized String getManualUrl(Context context){
        JSONObject constant = ScriptStore.getConfigSection(context, "constant");
        return constant.getString("manual");
    }

    private static synchronized String readScriptFile(Context context, String url) {
        // Only the last path segment is kept, so two URLs with the same file name share one local
        // file; a URL ending in /js/tincat.js reads tincat.js.
        String[] split = url.split("/");
        String fileName = split[split.length - 1];
        File absfile = context.getFileStreamPath(fileName);

        if (absfile.exists()) {
            try {
                return FileUtils.readFileToString(absfile, "utf-8");
            } catch (IOException e) {
                // Read errors surface as RuntimeException; both callers in this class catch
                // Exception and fall back.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    public static synchronized boolean isFlvLive(Context context, String url){
        try {
            // Only URLs containing .flv are tested; others return false without reading the
            // config.
            if (url.contains(".flv")) {
                JSONObject constant = ScriptStore.getConfigSection(context, "constant");
                JSONArray liveMatchers = constant.getJSONArray("flvLiveMatchers");
                for (int i = 0; i < liveMatchers.size(); i++) {
                    // Each * becomes a lazy .*? while other characters keep their regex meaning,
                    // and matches() needs the whole URL to fit: *live*.flv matches h/live/1.flv,
                    // with its dot matching any character.
                    String s = liveMatchers.getString(i).replace("*", ".*?");
                    Matcher matcher = Pattern.compile(s).matcher(url);
                    if (matcher != null && matcher.matches()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike isFlvLive, there is no extension pre-check, so every URL is tested against
     * tsLiveMatchers.
     */
    public static synchronized boolean isTsLive(Context context, String url){
        try {
            JSONObject constant = ScriptStore.getConfigSection(context, "constant");
            JSONArray liveMatchers = constant.getJSONArray("tsLiveMatchers");
            for (int i = 0; i < liveMatchers.size(); i++) {
                String s = liveMatchers.getString(i).replace("*", ".*?");
                Matcher matcher = Pattern.compile(s).matcher(url);
                if (matcher != null && matcher.matches()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stored as raw text; loadConfig parses it on each later read.
     */
    public static synchronized void saveGlobalConfig(String config) {
        KeyValueUtil.put("Global_Config", config);
    }


    public static synchronized void updateScript(Context context, String url, Consumer<String> scriptConsumer) {
        // The lock covers only starting the thread; the download and read run outside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] split = url.split("/");
                    String fileName = split[split.length - 1];
                    File absfile = context.getFileStreamPath(fileName);
                    // A missing file is downloaded whatever the network state.
                    if (!absfile.exists()) {
                        HttpClientUtil.download(url, null, absfile.getAbsolutePath(), null);
                        Log.d(getTag(), "更新脚本成功:"+url);
                    }else {
                        // 已存在的脚本仅在WiFi下更新
                        if (DeviceUtils.isWifiConnected(context)) {
                            HttpClientUtil.download(url, null, absfile.getAbsolutePath(), null);
                            Log.d(getTag(), "更新脚本成功:"+url);
                        }
                    }
                    // The consumer gets the file text even when no download happened; after an
                    // IOException it is not called.
                    if(scriptConsumer != null) {
                        String scriptBody = FileUtils.readFileToString(absfile, "utf-8");
                        scriptConsumer.accept(scriptBody);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(getTag(), "更新脚本失败:"+url);
                }
            }
        }).start();

    }
}
