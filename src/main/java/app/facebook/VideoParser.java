/*
 * Base for the Facebook parsers. A factory picks the subclass from the URL, and addVideo inserts a
 * flagged video entry at the front of a result's video array. downloadPage fetches a page's HTML
 * on a background task with either a desktop or a mobile user agent.
 */
package app.facebook;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.SnowflakeIdGenerator;
import com.jalriro.common.webview.CommonWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class VideoParser {

    private volatile boolean busy = false;

    public static VideoParser createParser(String url) {
        if (ReelParser.isReelUrl(url)) {
            return new ReelParser();
        }
        if (FacebookParser.isFacebookUrl(url)) {
            return new FacebookParser();
        }
        return null;
    }

    public abstract void parse (CommonWebView webView, String pageUrl, JSONObject result, String savePath, Consumer<JSONObject> callback);

    /**
     * Expects object to already hold a "video" array. An empty URL adds nothing, and an empty
     * quality becomes "HD". With removeOld, existing flagged entries lose their preciseVideo and
     * quality keys, so only the new entry stays flagged. The new entry goes to index 0, ahead of
     * all others.
     */
    protected void addVideo(JSONObject object, String videoUrl, String quality, boolean removeOld) {
        if (StringUtils.isEmpty(videoUrl)) {
            return;
        }
        if (StringUtils.isEmpty(quality)) {
            quality = "HD";
        }

        JSONArray videos = object.getJSONArray("video");
        if (removeOld) {
            for (int i = 0; i < videos.size(); i++) {
                JSONObject video = videos.getJSONObject(i);
                if (video.getBooleanValue("preciseVideo")) {
                    video.remove("preciseVideo");
                    video.remove("quality");
                }
            }
        }

        JSONObject video = new JSONObject();
        video.put("url", videoUrl);
        video.put("preciseVideo", true);
        video.put("quality", quality);

        videos.add(0, video);
    }

    /**
     * The page is written to a uniquely named file in the app's files directory, read back as
     * UTF-8, and deleted in finally even on failure. A failure is returned as the task result and
     * only shown as a toast; callback is then never called.
     */
    protected void downloadPage(final Activity activity, final String pageUrl, final boolean desktopUserAgent, final Consumer<ParseResult> callback) {
        AsyncTaskUtil.TaskOptions options = new AsyncTaskUtil.TaskOptions();
        options.showDialog = true;
        AsyncTaskUtil.execute(activity, options, new AsyncTaskUtil.BackgroundTask() {

            @Override
            public Object doInBackground(AsyncTaskUtil.TaskRunner runner) {

                File file = activity.getFileStreamPath(SnowflakeIdGenerator.nextId() + ".html");
                try {

                    ParseResult result = new ParseResult();
                    Map<String, String> requestHeaders = new HashMap<>();
                    if (desktopUserAgent) {

                        requestHeaders.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");
                    } else {

                        requestHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 15; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36");
                    }

                    result.downloaded = HttpClientUtil.download(pageUrl, requestHeaders, file.getAbsolutePath(), null);
                    result.html = FileUtils.readFileToString(file, "utf-8");
                    // Only line-feed characters are removed; carriage returns stay in the HTML.
                    result.html = result.html.replace("\n", "");

                    return result;
                } catch (Exception e) {

                    return e;
                } finally {

                    FileReset.deleteFile(file);
                }
            }

            @Override
            public void onResult(Object result) {

                if (result instanceof Exception) {

                    Exception e = (Exception) result;
                    Toast.makeText(activity, "download error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } else {

                    callback.accept((ParseResult)result);
                }
            }
        });
    }

    /**
     * downloaded holds whatever HttpClientUtil.download returned; html is the page text without
     * line feeds.
     */
    public static class ParseResult {

        public String downloaded;
        public String html;
    }
}
