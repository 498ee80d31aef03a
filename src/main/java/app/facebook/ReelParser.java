/*
 * Collects video URLs for reel pages from requests the WebView has already recorded, without
 * loading anything itself.
 */
package app.facebook;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.RequestInfo;

import java.util.function.Consumer;

public class ReelParser extends VideoParser {

    public static boolean isReelUrl(String url) {

        return url.contains(".facebook.com/reel/");
    }

    @Override
    public void parse(CommonWebView webView, String pageUrl, JSONObject result, String savePath, Consumer<JSONObject> callback) {

        // Each recorded request whose URL holds "bytestart=0" has its bytestart and byteend
        // parameters removed and is added with removeOld false, so every match stays flagged; the
        // callback runs at once, even when nothing matched.
        for (RequestInfo info : webView.getRequestMonitor().findByUrl("bytestart=0")) {

            info.url = TextUtil.removeQueryParam(info.url, "bytestart");
            info.url = TextUtil.removeQueryParam(info.url, "byteend");
            addVideo(result, info.url, "HD", false);
        }

        callback.accept(result);
    }
}
