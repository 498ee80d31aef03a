/*
 * Shows the media links captured from a web page in three tabs (video, audio, image), each a
 * fragment with its own list, where the user can play, download, cast, search or share every link.
 * start writes the caller's JSON to a fixed cache file and keeps the web view in a static field.
 * onCreate reads and deletes that file, drops ".ts" segment links, and builds one page per type.
 * In each video tab, main entries are probed in the background: playlists are downloaded and
 * parsed, and other links get an HTTP header or length request. updateItem writes each result into
 * its row on the UI thread and may move the row up. The search box and clear action reach every
 * fragment through the pager adapter.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.net.AdActions;
import app.base.BaseActivity;
import app.browser.menu.ScriptStore;
import app.download.task.DownloadTasks;
import app.ui.ImageViewerActivity;
import app.ui.LayoutBinder;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.cast.CastButton;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.AppUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.ThreadUtil;
import com.jalriro.common.util.UriHelper;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tincat.component.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import static app.res.LayoutIds.LAYOUT_ACTIVITY_MEDIA_LIST;
import static app.res.LayoutIds.LAYOUT_ACTIVITY_MEDIA_LIST_ITEM;
import static app.res.LayoutIds.LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_AUDIO;
import static app.res.LayoutIds.LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_IMAGE;
import static app.res.LayoutIds.LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO;
import static app.res.LayoutIds.LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO_LABEL;
import static app.res.StringIds.STRING_COPY;
import static app.res.StringIds.STRING_LINK_FROM;
import static app.res.StringIds.STRING_OPEN_WEB_PAGE;
import static app.res.StringIds.STRING_PLAY_OUT;
import static app.res.StringIds.STRING_SHARE;
import static app.res.ViewIds.VIEW_MEDIA_LIST_EMPTY;
import static app.res.ViewIds.VIEW_MEDIA_LIST_EMPTY_OPEN_HOME_PAGE;
import static app.res.ViewIds.VIEW_MEDIA_LIST_EMPTY_SEND_FEEDBACK;
import static app.res.ViewIds.VIEW_MEDIA_LIST_ITEM_CAST;
import static app.res.ViewIds.VIEW_MEDIA_LIST_ITEM_DOWNLOAD;
import static app.res.ViewIds.VIEW_MEDIA_LIST_ITEM_MORE;
import static app.res.ViewIds.VIEW_MEDIA_LIST_ITEM_RECORD_SCREEN;
import static app.res.ViewIds.VIEW_MEDIA_LIST_LIST_VIEW;
import static app.res.ViewIds.VIEW_MEDIA_LIST_SEARCH_INPUT;
import static app.res.ViewIds.VIEW_MEDIA_LIST_TAB_LAYOUT;
import static app.res.ViewIds.VIEW_MEDIA_LIST_TOOLBAR_CAST_BUTTON;
import static app.res.ViewIds.VIEW_MEDIA_LIST_VIEW_PAGER;

public final class MediaListActivity extends BaseActivity {
    private JViewPager viewPager;
    private TabLayout tabLayout;
    private EditText searchInput;
    private CastButton castButton;
    /**
     * Used to name downloads; set to null in onCreate when it equals the page URL, so downloads
     * fall back to default names.
     */
    private String pageTitle;
    private String pageUrl;
    /**
     * Static so that clear can reach the page's request monitor; start sets it and onDestroy sets
     * it back to null.
     */
    private static CommonWebView webView;

    /**
     * data must hold arrays under video, fuzzyVideo, audio and img, because onCreate reads all
     * four without null checks. Any earlier file is deleted and overwritten, so only the latest
     * call's data is shown. A write failure is rethrown unchecked before startActivity, so the
     * activity is not started.
     */
    public static void start(Context context, String pageTitle, String url, JSONObject data, CommonWebView webView) {
        MediaListActivity.webView = webView;

        try {
            // 把 data 序列化到文件再启动
            File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (file.exists()) {
                file.delete();
            }
            FileUtils.writeStringToFile(file, data.toJSONString(), "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Intent intent = BaseActivity.createIntent(context, MediaListActivity.class);
        intent.putExtra("pageTitle", pageTitle);
        intent.putExtra("pageUrl", url);
        context.startActivity(intent);
    }

    /**
     * Takes a View so it can serve as a click handler. It empties the list of every tab the
     * adapter reports, then the web view's recorded requests if a web view is still held.
     */
    public void clear(View v) {
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            MediaFragment fragment = (MediaFragment) viewPager.getAdapter().getItem(i);
            fragment.clearList();
        }

        if (webView != null) {
            webView.getRequestMonitor().clear();
        }
        Toast.makeText(getActivity(), "clear finish", Toast.LENGTH_SHORT).show();
    }

    public CastButton getCastButton() {
        return this.castButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_ACTIVITY_MEDIA_LIST);
        String json;
        try {
            // The file is deleted right after it is read, so an onCreate that runs again without a
            // new start call finds no file and finishes at once.
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (!file.exists()) {
                finish();
                return;
            }
            json = FileUtils.readFileToString(file, "utf-8");
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        pageTitle = getIntent().getStringExtra("pageTitle");
        pageUrl = getIntent().getStringExtra("pageUrl");
        if (StringUtils.isNotEmpty(pageUrl) && StringUtils.equals(pageTitle, pageUrl)) {
            pageTitle = null;
        }
        JSONObject root = JSON.parseObject(json);

        {
            // drop TS segment links from the video lists
            String[] keys = {"video", "fuzzyVideo"};
            for (String key : keys) {
                // Example: a row with path "/live/seg12.ts" is skipped and "/live/index.m3u8" is
                // kept; a row whose path is null or empty is also kept.
                JSONArray array = root.getJSONArray(key);
                JSONArray temp = new JSONArray();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String url = object.getString("url");
                    String path = UriHelper.parse(url).getPath();
                    if (StringUtils.isNotEmpty(path) && path.endsWith(".ts")) {
                        continue;
                    }
                    temp.add(object);
                }
                // The filtered copy replaces the original array in root, and the page factories
                // below read root later, so they only ever see the filtered lists.
                root.put(key, temp);
            }
        }

        tabLayout = getView(VIEW_MEDIA_LIST_TAB_LAYOUT, TabLayout.class);
        viewPager = getView(VIEW_MEDIA_LIST_VIEW_PAGER, JViewPager.class);
        castButton = getView(VIEW_MEDIA_LIST_TOOLBAR_CAST_BUTTON, CastButton.class);

        // The order fixes the tab positions: createFragment maps position 0, 1 and 2 back to these
        // keys, and only position 0 also gets the fuzzyVideo list.
        final String[] types = {"video", "audio", "img"};

        JViewPager.Page page;
        // With three pages, a limit of 3 keeps every tab's fragment, with its list and running
        // probes, in place while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            int count = root.getJSONArray(type).size();
            String title = null;
            // Example: an img array of 4 entries gives the tab title "Image (4)"; the count is
            // taken after the .ts filtering above.
            switch (i) {
                case 0: {
                    title = "Video" + " (" + (count) + ")";
                    break;
                }
                case 1: {
                    title = "Audio" + " (" + (count) + ")";
                    break;
                }
                case 2: {
                    title = "Image" + " (" + (count) + ")";
                    break;
                }
            }

            page = new JViewPager.Page(title) {
                @Override
                public Fragment createFragment(int position, String title) {
                    // Looked up at creation time from the shared root; each fragment receives its
                    // arrays as JSON strings through newInstance.
                    JSONArray resources = root.getJSONArray(types[position]);
                    if (position == 0) {
                        JSONArray fuzzyResources = root.getJSONArray("fuzzyVideo");
                        return MediaFragment.newInstance(types[position], MediaListActivity.this.pageTitle, MediaListActivity.this.pageUrl, resources, fuzzyResources);
                    } else {
                        return MediaFragment.newInstance(types[position], MediaListActivity.this.pageTitle, MediaListActivity.this.pageUrl, resources, new JSONArray());
                    }
                }
            };
            viewPager.addPage(page, false);
        }
        // Notified once, after all three pages are added; the tabs are then bound to the pager so
        // they show the page titles.
        viewPager.getAdapter().notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);

        searchInput = getView(VIEW_MEDIA_LIST_SEARCH_INPUT, EditText.class);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text goes to every tab, not only the visible one, so switching tabs
                // keeps the same filter.
                String keyword = searchInput.getText().toString().trim();
                for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                    MediaFragment fragment = (MediaFragment) viewPager.getAdapter().getItem(i);
                    fragment.filter(keyword);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the cast button and clears the static web view reference, so the web view is no
        // longer held once this screen is destroyed.
        if (castButton != null) {
            castButton.release();
            castButton = null;
        }

        if (webView != null) {
            webView = null;
        }
    }

    /**
     * One tab's list. The arguments carry the type and both resource arrays as JSON strings.
     * onCreateView rebuilds them, fills the list and, for the video tab, probes each main entry.
     * Probe results come back on other threads and are funnelled through updateItem.
     */
    public static class MediaFragment extends Fragment {
        /**
         * Null until onCreateView runs; updateItem and filter check for this before touching it.
         */
        private JListView listView;
        private LayoutBinder adapter;

        private String type;
        private JSONArray resources;
        private JSONArray fuzzyResources;
        private String pageTitle;
        private String pageUrl;

        /**
         * Probe threads and HTTP callbacks call this off the main thread, so the change is handed
         * to the UI thread, where the list view reads the rows. It does nothing once the view is
         * gone or when no row has this URL. Only the first row with an equal URL is changed. url
         * must not be null.
         */
        private synchronized void updateItem(boolean top, String url, Consumer<JListView.ListItem> consumer) {
            // The call returns at once on the caller's thread, and the same update runs again,
            // with the same arguments, on the main looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ThreadUtil.runOnUiThread(getActivity(), () -> updateItem(top, url, consumer));
                return;
            }
            if (listView == null) {
                return;
            }
            JListView.ListItem item = null;
            // Rows are matched on their url value; a row without one, such as the fuzzy label row,
            // never matches.
            for (JListView.ListItem c : listView.getAdapter().getItems()) {
                if (url.equals(c.data.getString("url"))) {
                    item = c;
                    break;
                }
            }
            if (item != null) {
                consumer.accept(item);

                // Example: with rows [master playlist, A, B, C] and a result for C, C is removed,
                // the loop counts one leading isPlayList row, and C goes back in at index 1,
                // flagged isRecommend. Only playlist rows at the very start are counted.
                if (top) {
                    // move the item right after the leading playlist entries
                    listView.getAdapter().getItems().remove(item);
                    int index = 0;
                    for (JListView.ListItem c : listView.getAdapter().getItems()) {
                        if (!c.data.getBooleanValue("isPlayList")) {
                            break;
                        }
                        index++;
                    }

                    item.data.put("isRecommend", true);
                    listView.getAdapter().getItems().add(index, item);
                }
                // Runs after any matched update, moved or not, and before the adapter is
                // refreshed.
                AdActions.onListChanged(listView);
                refreshList();
            }
        }

        /**
         * Posts the notify to the UI thread; when called from updateItem it is already there.
         */
        private void refreshList() {
            ThreadUtil.runOnUiThread(getActivity(), () -> {
                listView.getAdapter().notifyDataSetChanged();
            });
        }

        /**
         * Tags a video row with a stream type taken from its URL path, then starts the matching
         * playlist or size probe. isRecommend is true when the entry carries a non-empty quality;
         * it decides whether size results move the row up. Any failure, such as a null path making
         * endsWith throw, is printed and leaves the row unchanged.
         */
        private void probeResource(JSONObject object) {
            try {
                String url = object.getString("url");
                Uri uri = UriHelper.parse(url);
                String path = uri.getPath();
                boolean isRecommend = StringUtils.isNotEmpty(object.getString("quality"));

                // The page's request headers are copied into a plain map so every probe request
                // sends the same headers as the captured request.
                JSONObject headers = object.getJSONObject("headers");
                Map<String, String> headerMap = new HashMap<>();
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        headerMap.put(key, headers.getString(key));
                    }
                }

                // Set on the row object itself; the notify at the end shows the tag before any
                // probe answers.
                object.put("hasTagType", true);
                if (path.endsWith(".m3u8")) {
                    object.put("tagType", "M3U8");
                    // Each manifest is downloaded and parsed on its own new thread; results reach
                    // the row through updateItem.
                    new Thread(() -> {
                        parseM3u8(url, headerMap, isRecommend);
                    }).start();

                } else if (path.endsWith(".mpd")) {
                    object.put("tagType", "MPD");
                    new Thread(() -> {
                        parseMpd(url, headerMap);
                    }).start();

                } else if (path.endsWith(".flv")) {
                    object.put("tagType", "FLV");
                    // When the download listener accepts the FLV URL, the row is marked live and
                    // always moved up, and no length request is made.
                    if (DownloadTasks.getListener().acceptExtension(url)) {
                        updateItem(true, url, item -> {
                            item.data.put("isLive", true);
                        });

                    } else {
                        // The callback may run on any thread; applyContentLength routes its result
                        // through updateItem.
                        HttpClientUtil.fetchContentLength(url, headerMap, (contentLength) -> {
                            applyContentLength(isRecommend, url, contentLength);
                        });
                    }

                } else {
                    // Any other path is tagged MP4 until the response's Content-Type says
                    // otherwise.
                    object.put("tagType", "MP4");
                    HttpClientUtil.fetchHeaders(url, headerMap, (responseHeaders) -> {
                        applyHttpHeaders(isRecommend, url, object, responseHeaders);
                    });
                }

                listView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Header names are matched case-insensitively. A non-numeric Content-Length is printed and
         * skipped, so the length stays 0. The row changes only when a positive length or a
         * non-empty type was found, and it moves up only when isRecommend is set.
         */
        private void applyHttpHeaders(boolean isRecommend, String url, JSONObject object, Map<String, String> headers) {
            long contentLength = 0;
            String contentType = null;

            for (String key : headers.keySet()) {
                try {
                    if ("Content-Length".equalsIgnoreCase(key)) {
                        contentLength = Long.parseLong(headers.get(key));

                    } else if ("Content-Type".equalsIgnoreCase(key)) {
                        contentType = headers.get(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (contentLength > 0 || StringUtils.isNotEmpty(contentType)) {
                long finalContentLength = contentLength;
                String finalContentType = contentType;
                updateItem(isRecommend, url, item -> {
                    if (finalContentLength > 0) {
                        item.data.put("hasSize", true);
                        item.data.put("contentLength", finalContentLength);
                        item.data.put("size", TextUtil.formatSize(finalContentLength));
                    }

                    if (StringUtils.isNotEmpty(finalContentType)) {
                        // The type is compared in lower case, so "application/x-mpegURL" also
                        // retags the row as M3U8, and any type containing "application/dash"
                        // retags it as MPD.
                        if (finalContentType.toLowerCase().contains("application/x-mpegurl")) {
                            object.put("tagType", "M3U8");
                        }

                        if (finalContentType.toLowerCase().contains("application/dash")) {
                            object.put("tagType", "MPD");
                        }
                    }
                });
            }
        }

        /**
         * contentLength is unboxed, so the callback must not pass null. A length of 0 or less, as
         * when the server sends none, leaves the row unchanged.
         */
        private void applyContentLength(boolean isRecommend, String url, Long contentLength) {
            if (contentLength > 0) {
                updateItem(isRecommend, url, item -> {
                    item.data.put("hasSize", true);
                    item.data.put("size", TextUtil.formatSize(contentLength));
                    item.data.put("contentLength", contentLength);
                });
            }
        }

        /**
         * Downloads the manifest into a randomly named file in the app's private file storage,
         * parses it, and deletes the file whether parsing succeeds or fails. A parsed MPD always
         * marks the row as a playlist and moves it up; a live one is then updated again with
         * isLive. Nothing runs once the fragment has no activity.
         */
        private void parseMpd(String url, Map<String, String> headers) {
            if (getActivity() == null) {
                return;
            }
            File cacheFile = getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".mpd");
            try {
                Mpd mpd = Mpd.parse(HttpClientUtil.download(url, headers, cacheFile.getAbsolutePath(), null), FileUtils.readFileToString(cacheFile, "utf-8"));
                updateItem(true, url, item -> {
                    item.data.put("isPlayList", true);
                });

                if (mpd.isLive()) {
                    updateItem(true, url, item -> {
                        item.data.put("isLive", true);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileReset.delete(cacheFile);
            }
        }

        /**
         * A master playlist becomes a playlist row and a live media playlist a live row, and both
         * move up. For a finished media playlist, the total size is estimated as one segment's
         * size times the segment count. The cache file is deleted in the finally block, whatever
         * the result; the parsed playlist stays in memory for the later size callback.
         */
        private void parseM3u8(String url, Map<String, String> headers, boolean isRecommend) {
            if (getActivity() == null) {
                return;
            }
            File cacheFile = getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".m3u8");
            try {
                M3U8 m3u8 = M3U8.parse(HttpClientUtil.download(url, headers, cacheFile.getAbsolutePath(), null), FileUtils.readFileToString(cacheFile, "utf-8"));
                if (m3u8.isMaster()) {
                    updateItem(true, url, item -> {
                        item.data.put("isPlayList", true);
                    });

                } else if (m3u8.isLive()) {
                    updateItem(true, url, item -> {
                        item.data.put("isLive", true);
                    });

                } else {
                    // estimate the total size from the middle segment
                    List<ExtInf> extInfs = m3u8.EXT_INF_LIST;
                    // Example: 9 segments pick index 4; with a byte range of 500000 bytes each,
                    // the estimate is 4500000 bytes, shown with a leading "≈". An empty segment
                    // list throws here, and the catch below prints it, so the row gets no size.
                    ExtInf extInf = extInfs.get(extInfs.size() / 2);
                    if (extInf.getByteRangeLength() > 0) {
                        long extInfLength = extInf.getByteRangeLength();
                        updateItem(isRecommend, url, item -> {
                            long sumContentLength = extInfLength * m3u8.EXT_INF_LIST.size();
                            item.data.put("hasSize", true);
                            item.data.put("size", "≈" + TextUtil.formatSize(sumContentLength));
                            item.data.put("contentLength", sumContentLength);
                        });
                    } else {
                        // Without a byte range, the middle segment's own URL is asked for its
                        // length, and applyM3u8Size scales that length by the segment count.
                        HttpClientUtil.fetchContentLength(extInf.url, headers, (contentLength) -> {
                            applyM3u8Size(isRecommend, url, m3u8, contentLength);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileReset.delete(cacheFile);
            }
        }

        /**
         * Example: a 1200000-byte segment in a 50-segment playlist gives 60000000 bytes. Lengths
         * of 0 or less are ignored, and a null length would fail on unboxing.
         */
        private void applyM3u8Size(boolean isRecommend, String url, M3U8 m3u8, Long contentLength) {
            if (contentLength > 0) {
                updateItem(isRecommend, url, item -> {
                    long sumContentLength = contentLength * m3u8.EXT_INF_LIST.size();
                    item.data.put("hasSize", true);
                    item.data.put("size", "≈" + TextUtil.formatSize(sumContentLength));
                    item.data.put("contentLength", sumContentLength);
                });
            }
        }

        /**
         * Bound to the empty view's feedback button. It builds a plain-text report with the page
         * URL, package, version code and name, and CPU info, then hands it to
         * DeviceUtils.sendFeedback with the address from AdActions.
         */
        private void sendFeedback(View v) {
            StringBuilder content = new StringBuilder();
            content.append("I can't extract medias on the page: " + pageUrl + "\n\n\n\n\n");
            content.append("Package: " + getContext().getPackageName() + "\n");
            content.append("VersionCode: " + AppUtil.getVersionCode(getContext()) + "\n");
            content.append("VersionName: " + AppUtil.getVersionName(getContext()) + "\n");
            content.append("CPU: " + DeviceUtils.getCpuInfo());
            DeviceUtils.sendFeedback(getActivity(), AdActions.getFeedbackEmail(getContext()), "Tincat Extract Feedback", content.toString());
        }

        /**
         * Bound to the empty view's other button; it posts an open event to the main screen for
         * the manual URL from ScriptStore.
         */
        private void openHomePage(View v) {
            MainActivity.postOpenEvent(getActivity(), ScriptStore.getManualUrl(getContext()), false, false);
        }

        /**
         * The arrays go into the arguments bundle as JSON strings, so the fragment can be rebuilt
         * from its arguments alone and works on its own parsed copies.
         */
        public static Fragment newInstance(String type, String pageTitle, String pageUrl, JSONArray resources, JSONArray fuzzyResources) {
            Fragment fragment = new MediaFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("resources", resources.toJSONString());
            bundle.putString("fuzzyResources", fuzzyResources.toJSONString());
            bundle.putString("pageTitle", pageTitle);
            bundle.putString("pageUrl", pageUrl);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The arguments are parsed again on every view creation, so a rebuilt view starts from
            // the original entries, without earlier probe results.
            Bundle bundle = getArguments();
            type = bundle.getString("type");
            resources = JSON.parseArray(bundle.getString("resources"));
            fuzzyResources = JSON.parseArray(bundle.getString("fuzzyResources"));
            pageTitle = bundle.getString("pageTitle");
            pageUrl = bundle.getString("pageUrl");

            // Inflates the tab layout; its root view is what this method returns.
            adapter = new LayoutBinder(inflater.getContext(), LAYOUT_ACTIVITY_MEDIA_LIST_ITEM);
            listView = adapter.findTypedView(VIEW_MEDIA_LIST_LIST_VIEW, JListView.class);
            listView.setEmptyView(adapter.findView(VIEW_MEDIA_LIST_EMPTY));
            listView.setOnListClickListener(new JListView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject item, int position) {
                    try {
                        String url = item.getString("url");
                        // Video and audio rows open the player with a one-entry playlist that
                        // carries the row's request headers. Image rows open the viewer over all
                        // image URLs.
                        switch (type) {
                            case "video":
                            case "audio": {
                                JSONObject headers = item.getJSONObject("headers");
                                Map<String, String> headerMap = new HashMap<>();
                                if (headers != null) {
                                    for (String key : headers.keySet()) {
                                        headerMap.put(key, headers.getString(key));
                                    }
                                }

                                VideoPlayListItem i = new VideoPlayListItem();
                                i.videoUri = url;
                                i.headers = headerMap;
                                VideoPlayerActivity.start(getActivity(), java.util.Collections.singletonList(i), 0, null);
                                break;
                            }
                            case "img": {
                                // Example: three images and a tap on the second row give the
                                // viewer all three URLs, starting at index 1.
                                String[] images = new String[resources.size()];
                                for (int i = 0; i < images.length; i++) {
                                    images[i] = resources.getJSONObject(i).getString("url");
                                }
                                ImageViewerActivity.start(getActivity(), images, position);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onItemChildClick(View view, JSONObject item, int position) {
                    // Child clicks are dispatched by the clicked view's id.
                    int id = view.getId();
                    if (id == VIEW_MEDIA_LIST_ITEM_DOWNLOAD) {
                        String url = item.getString("url");
                        DownloadInfo downloadInfo = new DownloadInfo(pageUrl, url);

                        // Example: a page title "My Clip" gives "My Clip.mp4" for video and "My
                        // Clip.mp3" for audio.
                        if ("video".equals(type)) {
                            if (StringUtils.isNotEmpty(pageTitle)) {
                                downloadInfo.fileName = pageTitle + ".mp4";
                            } else {
                                downloadInfo.fileName = "video.mp4";
                            }
                        }

                        if ("audio".equals(type)) {
                            if (StringUtils.isNotEmpty(pageTitle)) {
                                downloadInfo.fileName = pageTitle + ".mp3";
                            } else {
                                downloadInfo.fileName = "music.mp3";
                            }
                        }

                        // Images default to image.jpg; a URL containing ".gif" gives image.gif,
                        // and one containing ".png" gives image.png, which wins when both appear
                        // because it is checked last.
                        if ("img".equals(type)) {
                            downloadInfo.fileName = "image.jpg";
                            if (url.contains(".gif")) {
                                downloadInfo.fileName = "image.gif";
                            }
                            if (url.contains(".png")) {
                                downloadInfo.fileName = "image.png";
                            }
                        }

                        // The captured request headers are added to the download so it sends the
                        // same headers the page used.
                        JSONObject headers = item.getJSONObject("headers");
                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                downloadInfo.headers.put(key, headers.getString(key));
                            }
                        }

                        DownloadActivity.addDownloadTask((BaseActivity) getActivity(), downloadInfo);

                    } else if (id == VIEW_MEDIA_LIST_ITEM_CAST) {
                        // The fragment's activity is this MediaListActivity. Casting uses the toolbar
                        // button.
                        MediaListActivity activity = (MediaListActivity) getActivity();
                        CastButton castButton = activity.getCastButton();
                        // Each cast click replaces the provider, so the shared toolbar button
                        // casts the URL of the row clicked last.
                        castButton.setMediaProvider(() -> {
                            return item.getString("url");
                        });
                        castButton.startCast();

                    } else if (id == VIEW_MEDIA_LIST_ITEM_RECORD_SCREEN) {
                        // Opens an image search for this item's URL in the main browser; the URL
                        // is encoded so its own query characters stay inside the image_url
                        // parameter.
                        String url = "https://images.google.com/searchbyimage?image_url=" + TextUtil.urlEncode(item.getString("url"));
                        MainActivity.postOpenEvent(getActivity(), url, false, false);

                    } else if (id == VIEW_MEDIA_LIST_ITEM_MORE) {
                        String url = item.getString("url");

                        // A popup anchored on the tapped view offers four actions, each on the
                        // row's URL.
                        DialogHelper.MenuBuilder menu = DialogHelper.createPopupMenu(getActivity(), view);
                        menu.addItem(getString(STRING_OPEN_WEB_PAGE), () -> openUrl(url));
                        menu.addItem(getString(STRING_PLAY_OUT), () -> openWith(url));
                        menu.addItem(getString(STRING_COPY), () -> copyUrl(url));
                        menu.addItem(getString(STRING_SHARE), () -> shareUrl(url));
                        menu.show();
                    }
                }

                private void openUrl(String url) {
                    DeviceUtils.openUrl(getActivity(), url);
                }

                private void openWith(String url) {
                    DeviceUtils.openWith(getActivity(), getString(STRING_LINK_FROM), url);
                }

                private void copyUrl(String url) {
                    DeviceUtils.copyToClipboard(getActivity(), url);
                    Toast.makeText(getActivity(), "copy success", Toast.LENGTH_SHORT).show();
                }

                private void shareUrl(String url) {
                    DialogHelper.share(getActivity(), url);
                }
            });
            adapter.findView(VIEW_MEDIA_LIST_EMPTY_SEND_FEEDBACK).setOnClickListener((v) -> {
                sendFeedback(v);
            });
            adapter.findView(VIEW_MEDIA_LIST_EMPTY_OPEN_HOME_PAGE).setOnClickListener((v) -> {
                openHomePage(v);
            });

            // Only main video entries are probed. Audio, image and fuzzy video rows are shown
            // exactly as received.
            List<JSONObject> probeLinks = new LinkedList<>();
            for (int i = 0; i < resources.size(); i++) {
                JSONObject item = resources.getJSONObject(i);
                switch (type) {
                    case "img": {
                        listView.addItem(item, LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_IMAGE, false);
                        break;
                    }
                    case "audio": {
                        listView.addItem(item, LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_AUDIO, false);
                        break;
                    }
                    case "video": {
                        listView.addItem(item, LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO, false);
                        probeLinks.add(item);
                        break;
                    }
                }
            }
            // Fuzzy entries follow a label row placed under the main videos, and appear only in
            // the video tab.
            if (type.equals("video") && !fuzzyResources.isEmpty()) {
                JSONObject hit = new JSONObject();
                hit.put("label", "the following may be videos");
                listView.addItem(hit, LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO_LABEL, false);

                for (int i = 0; i < fuzzyResources.size(); i++) {
                    JSONObject item = fuzzyResources.getJSONObject(i);
                    listView.addItem(item, LAYOUT_ACTIVITY_MEDIA_LIST_ITEM_VIDEO, false);
                }
            }
            // One notify after all rows are added; probing starts only after this, so updateItem
            // can find the rows it looks for.
            listView.getAdapter().notifyDataSetChanged();

            probeLinks.forEach((resource) -> {
                probeResource(resource);
            });

            return adapter.getRoot();
        }

        public void filter(String text) {
            if (listView == null) {
                return;
            }
            listView.filter(text, (item) -> {
                return StringUtils.containsIgnoreCase(item.data.getString("url"), text);
            });
        }

        /**
         * Empties this tab's list through its adapter; onCreateView must already have run.
         */
        public void clearList() {
            listView.getAdapter().clear(true);
        }

    }
}
