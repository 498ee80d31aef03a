/*
 * Fetches subtitles in two independent flows, both run through AsyncTaskUtil, with the network
 * work in doInBackground and the user feedback in onResult. One flow downloads a zip into a fixed
 * download subfolder, unpacks it and hands back the first .srt file found. The other gets account
 * credentials from the backend, logs in with them through the OpenSubtitles client and hands back
 * the search results. Each background task returns either its value or the caught Exception as a
 * plain Object, which onResult tells apart with instanceof; on failure or an empty result it shows
 * a toast and the consumer is not called.
 */
package app.subtitle;

import http.ApiResult;
import http.JsonCallback;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.util.AppUtil;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.ZipUtil;

import app.base.BaseActivity;
import app.net.ApiClient;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class SubtitleApi {

    /**
     * The working folder is deleted and recreated on every call, so the next download removes a
     * File passed to an earlier consumer; use or copy it before then. The consumer only ever
     * receives a non-null .srt file.
     */
    public static void downloadSubtitle(BaseActivity activity, boolean showDialog, String url, Consumer<File> consumer) {
        AsyncTaskUtil.TaskOptions taskOptions = new AsyncTaskUtil.TaskOptions();
        taskOptions.showDialog = showDialog;
        taskOptions.message = "Downloading";
        AsyncTaskUtil.execute(activity, taskOptions, new AsyncTaskUtil.BackgroundTask() {
            @Override
            public Object doInBackground(AsyncTaskUtil.TaskRunner taskRunner) {
                try {
                    File downloadDir = AppUtil.getDirectory(activity, Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadDir.getAbsolutePath() + "/subtitle");
                    // Clearing first keeps files from an earlier archive from being taken as this
                    // download's subtitle.
                    if (file.exists()) {
                        FileReset.delete(file);
                    }
                    file.mkdirs();
                    // The archive is saved inside the folder it unpacks into; its .zip name keeps
                    // it out of the .srt match below.
                    File zipFile = new File(file.getAbsolutePath() + "/subtitle.zip");
                    HttpClientUtil.download(url, null, zipFile.getAbsolutePath(), null);
                    ZipUtil.unzip(zipFile.getAbsolutePath(), file.getAbsolutePath());
                    // Only the top level of the extracted folder is scanned, so an .srt inside a
                    // subfolder is not found; listFiles guarantees no order, so when there are
                    // several .srt files, which one is picked is not fixed.
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        // Pick the first .srt file found in the extracted archive
                        for (File entry : listFiles) {
                            // Lower-casing makes the match case-insensitive, so "Movie.SRT" counts
                            // as well as "movie.srt".
                            if (entry.getName().toLowerCase().endsWith(".srt")) {
                                return entry;
                            }
                        }
                        return null;
                    }
                    return null;
                } catch (Exception e) {
                    // Any failure in folder setup, download or unzip comes back as the exception
                    // itself, for onResult to report.
                    return e;
                }
            }

            @Override
            public void onResult(Object result) {
                // Null covers both "no .srt entry" and "directory could not be listed".
                if (result == null) {
                    Toast.makeText(activity, "download failed: no srt subtitle found", Toast.LENGTH_SHORT).show();
                } else if (result instanceof Exception) {
                    Exception error = (Exception) result;
                    Toast.makeText(activity, "download failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    consumer.accept((File) result);
                }
            }
        });
    }

    /**
     * The search runs only after the backend's account request succeeds, because the login
     * credentials come from that response; unlike the download task, this task is marked
     * cancelable.
     */
    public static void searchSubtitles(BaseActivity activity, boolean showDialog, String query, String language, Consumer<List<SubtitleInfo>> consumer) {
        ApiResult apiResult = new ApiResult();
        apiResult.showLoading = showDialog;
        ApiClient.sendRequestPost(activity, "https://api.backend.example/tincat/v1/app/subtitle/account", new JSONObject(), apiResult, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject response, int code) {
                String username = response.getString("username");
                String password = response.getString("password");
                AsyncTaskUtil.TaskOptions taskOptions = new AsyncTaskUtil.TaskOptions();
                taskOptions.showDialog = showDialog;
                taskOptions.message = "Searching";
                taskOptions.cancelable = true;
                AsyncTaskUtil.execute(activity, taskOptions, new AsyncTaskUtil.BackgroundTask() {
                    @Override
                    public Object doInBackground(AsyncTaskUtil.TaskRunner taskRunner) {
                        try {
                            URL url = new URL("https", "api.opensubtitles.org", 443, "/xml-rpc");
                            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                            config.setServerURL(url);
                            // Connect and reply each time out after 15000 ms, so a stalled service
                            // ends in an exception after 15 seconds.
                            config.setConnectionTimeout(15000);
                            config.setReplyTimeout(15000);
                            OpenSubtitlesClient client = new OpenSubtitlesClientImpl(config);
                            // Login must come before searchSubtitles on the same client, since the
                            // search runs in the session that login opens.
                            client.login(username, password, "en", "TemporaryUserAgent");
                            List subtitles = client.searchSubtitles(language, query, null, null);
                            Log.d("\u5b57\u5e55", "\u5b57\u5e55" + JSON.toJSONString(subtitles, JSONWriter.Feature.PrettyFormat));
                            return subtitles;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return e;
                        }
                    }

                    @Override
                    public void onResult(Object result) {
                        if (result instanceof Exception) {
                            Exception error = (Exception) result;
                            Toast.makeText(activity, "search failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        List subtitles = (List) result;
                        // An empty list is handled as a failure, so the consumer always gets at
                        // least one subtitle.
                        if (subtitles.isEmpty()) {
                            Toast.makeText(activity, "no subtitles found", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        consumer.accept(subtitles);
                    }
                });
            }
        });
    }
}
