/*
 * Ties the list to the Plan table and to DownloadTasks. init installs the click handler and starts
 * a main-thread loop that calls getData every second until destroy removes it. getData turns each
 * Plan that passes the filter into a JSON row holding its id, name, state text, action label and
 * live flag. A click looks the Plan up again by that id, so it acts on the current status rather
 * than on the row's snapshot. The resolution step chains dialogs through pick, each choice's
 * callback opening the next, and the last one stores the choice in extral and resumes the task
 * through resumeWithChoice.
 */
package com.jalriro.download.component;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.M3u8DownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.ExtXStreamInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;

import app.R;
import app.activities.LogActivity;
import app.activities.TaskFilesActivity;
import app.activities.TorrentPriorityDialog;
import app.download.StreamExtractor;
import app.download.task.DownloadTasks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * The download tasks (one row per Plan, newest first), re-read every second since the service
 * writes progress into the database from its own process. Each row offers what its status allows:
 * pause, resume, choosing the resolution, finishing a live recording, opening the file; its menu
 * deletes the task, opens its files or merge log, casts the file or reports the error.
 */
public class TaskListView extends JListView {

    /**
     * Gets the two menu actions this view cannot carry out itself; both menu items are added only
     * when a listener is set.
     */
    public interface Listener {
        void onCast(String videoPath);

        void onError(String error);
    }

    private Listener listener;
    /**
     * Kept lower-cased and never null, so getData can pass it straight to containsIgnoreCase.
     */
    private String filter = "";
    /**
     * Only decides whether the Cast menu item is added; the casting itself is the listener's.
     */
    private boolean castEnable;
    /**
     * Bound to the main looper, so refresh and the list updates it makes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so the one-second loop lasts until destroy removes it; each
     * pass reads the whole plan list again.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            getData();
            handler.postDelayed(this, 1000);
        }
    };

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows only the tasks whose file name or url holds the text; empty shows all. */
    public void setFilter(String filter) {
        this.filter = filter == null ? "" : filter.toLowerCase();
        // Reloads at once so the list follows the new filter without waiting up to a second for
        // the loop.
        getData();
    }

    public void setCastEnable(boolean castEnable) {
        this.castEnable = castEnable;
    }

    public void init() {
        // Each row carries only the plan id; a null lookup means the task is gone, and the list is
        // simply reloaded.
        setOnListClickListener(new OnListClickListener() {
            @Override
            public void onItemChildClick(View view, JSONObject data, int position) {
                Plan plan = Plan.getPlan(data.getLongValue("id"));
                if (plan == null) {
                    getData();
                } else if (view.getId() == R.id.action) {
                    runAction(plan);
                } else if (view.getId() == R.id.finish) {
                    // Reloads right after, so the row shows the status the finish call left.
                    DownloadTasks.finish(getContext(), plan.getId());
                    getData();
                } else if (view.getId() == R.id.more) {
                    showMenu(view, plan);
                }
            }
        });
        // Removing first keeps repeated init calls from running two loops; run() then loads the
        // rows now and schedules the next pass.
        handler.removeCallbacks(refresh);
        refresh.run();
    }

    /** Reloads the rows from the database. */
    public void getData() {
        // The rows are rebuilt from scratch on every pass, and notifyDataSetChanged is called once
        // after the loop has added them all.
        getAdapter().clearData(false);
        for (Plan plan : Plan.getPlanList()) {
            // A plan is kept when its file name or its url holds the filter; containsIgnoreCase is
            // false for null text, so a plan with both null is hidden even with an empty filter.
            if (!StringUtils.containsIgnoreCase(plan.fileName, filter) && !StringUtils.containsIgnoreCase(plan.url, filter)) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("id", plan.getId());
            row.put("fileName", plan.fileName);
            row.put("state", stateText(plan));
            row.put("action", actionLabel(plan.status));
            // True only for a live-type plan whose status is Downloading, e.g. a Type_M3U8_Live
            // task while it records; a paused or failed live task gets false.
            row.put("live", Plan.Status_Downloading.equals(plan.status) && isLive(plan.type));
            addData(row, R.layout.item_download_task, false);
        }
        getAdapter().notifyDataSetChanged();
    }

    public void destroy() {
        handler.removeCallbacks(refresh);
    }

    private static boolean isLive(int type) {
        // The four live types; Type_Mpd_Live is also handled like plain DASH in chooseResolution
        // and in the menu.
        return type == Plan.Type_M3U8_Live || type == Plan.Type_Mpd_Live || type == Plan.Type_Flv_Live || type == Plan.Type_Ts_Live;
    }

    /**
     * defaultString turns a null status into "", since a switch on a null String throws.
     * Downloading shows status, progress text and formatted speed with "/s", joined by three
     * spaces; Failed appends the remark.
     */
    private static String stateText(Plan plan) {
        switch (StringUtils.defaultString(plan.status)) {
            case Plan.Status_Downloading:
                return plan.status + "   " + StringUtils.defaultString(plan.progressText) + "   " + TextUtil.formatSize(plan.speed) + "/s";
            case Plan.Status_Failed:
                return plan.status + "   " + StringUtils.defaultString(plan.remark);
            case Plan.Status_Resolution:
                return "Select Resolution";
            default:
                return StringUtils.defaultString(plan.status);
        }
    }

    /**
     * Keeps the same statuses as runAction, so every label shown has an action behind it; other
     * statuses give an empty label.
     */
    private static String actionLabel(String status) {
        switch (StringUtils.defaultString(status)) {
            case Plan.Status_Downloading:
                return "Pause";
            case Plan.Status_Failed:
                return "Resume";
            case Plan.Status_Resolution:
                return "Choose";
            case Plan.Status_Finish:
                return "Open";
            default:
                return "";
        }
    }

    /**
     * Mirrors actionLabel's cases, so the button does what its label says; any other status only
     * reloads the list.
     */
    private void runAction(Plan plan) {
        switch (StringUtils.defaultString(plan.status)) {
            case Plan.Status_Downloading:
                DownloadTasks.pause(getContext(), plan.getId());
                break;
            case Plan.Status_Failed:
                DownloadTasks.resume(getContext(), plan.getId());
                break;
            case Plan.Status_Resolution:
                chooseResolution(plan);
                break;
            case Plan.Status_Finish:
                DownloadTasks.openFile(getContext(), plan.getId());
                break;
        }
        // Reloads at once so the row's label and state follow the new status without waiting for
        // the next tick.
        getData();
    }

    private void showMenu(View anchor, Plan plan) {
        long id = plan.getId();
        DialogHelper.MenuBuilder menu = DialogHelper.createMenu(activity(), anchor);
        menu.addItem("Delete", () -> delete(id, false, "Delete this task?"));
        menu.addItem("Delete with file", () -> delete(id, true, "Delete this task and its file?"));
        if (plan.type == Plan.Type_M3U8 || plan.type == Plan.Type_M3U8_Live || plan.type == Plan.Type_Mpd || plan.type == Plan.Type_Mpd_Live) {
            // the files screen re-merges HLS and DASH tasks, in a mode their merger takes
            String[] modes = plan.type == Plan.Type_Mpd || plan.type == Plan.Type_Mpd_Live ? new String[]{"hardware", "software"}
                    : new String[]{"hardware", "software", "without-transcoding"};
            // The dialog returns an index that is mapped back through the same modes array, e.g.
            // index 2 on an HLS task gives "without-transcoding".
            menu.addItem("Task files", () -> DialogHelper.select(getContext(), "Merge Mode", modes, i -> TaskFilesActivity.start(getContext(), id, modes[i])));
        }
        // The log is read from the task's folder, as createTaskDir gives it for this id.
        menu.addItem("Log", () -> LogActivity.start(getContext(), BaseDownloadTask.createTaskDir(getContext(), id)));
        // Cast needs all four at once: the setCastEnable toggle, a finished task, a known target
        // Uri and a listener.
        if (castEnable && Plan.Status_Finish.equals(plan.status) && StringUtils.isNotEmpty(plan.targetUri) && listener != null) {
            menu.addItem("Cast", () -> listener.onCast(plan.targetUri));
        }
        // Offered only for a failed task with a remark, the same text stateText shows after the
        // status.
        if (Plan.Status_Failed.equals(plan.status) && StringUtils.isNotEmpty(plan.remark) && listener != null) {
            menu.addItem("Report error", () -> listener.onError(plan.remark));
        }
        menu.show();
    }

    private void delete(long id, boolean alsoDeleteFile, String question) {
        // The task is deleted only after the user confirms; cancelling leaves both the task and
        // the list untouched.
        DialogHelper.confirm(activity(), question, ok -> {
            if (ok) {
                DownloadTasks.delete(getContext(), id, alsoDeleteFile);
                getData();
            }
        });
    }

    /**
     * The choice a task in status Resolution waits for, by its type: the HLS variant with its
     * audio and subtitles, the DASH representations, the YouTube streams or the torrent's files.
     * It is stored in the plan's extral and the task resumes.
     */
    private void chooseResolution(Plan plan) {
        // Each type reads its choices from where the task left them: HLS and DASH from playlists
        // cached in this folder, YouTube by extracting the streams again, a torrent from the file
        // saved here under the plan's file name.
        String taskDir = BaseDownloadTask.createTaskDir(getContext(), plan.getId());
        // Catches only errors from the synchronous loading and shows them as a short toast; errors
        // inside later dialog callbacks are not caught here.
        try {
            switch (plan.type) {
                case Plan.Type_M3U8:
                    chooseM3u8(plan, M3u8DownloadTask.loadCachedM3U8(taskDir, plan.url));
                    break;
                case Plan.Type_Mpd:
                case Plan.Type_Mpd_Live:
                    // Static and live DASH share one chooser; types with no case here open no
                    // dialog.
                    chooseMpd(plan, Mpd.readMpdFile(taskDir));
                    break;
                case Plan.Type_Yt:
                    StreamExtractor.extract(activity(), plan.url, data -> chooseYt(plan, data));
                    break;
                case Plan.Type_Torrent:
                    String torrentPath = taskDir + plan.fileName;
                    TorrentPriorityDialog.selectPriorities(activity(), torrentPath, priorities -> {
                        // An existing TorrentMeta is kept and only its uri and priorities are
                        // replaced, so its other fields survive the choice.
                        TorrentMeta meta = plan.getExtralTorrentMeta() != null ? plan.getExtralTorrentMeta() : new TorrentMeta();
                        meta.torrentUri = torrentPath;
                        meta.priorities = priorities;
                        plan.setExtralTorrentMeta(meta);
                        resumeWithChoice(plan);
                    });
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "load resolution error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three dialogs run in turn: variant, then audio and subtitle renditions from that variant's
     * groups; only the subtitle step is optional. With one variant and one audio rendition, only
     * the subtitle dialog appears, because an optional single item still asks.
     */
    private void chooseM3u8(Plan plan, M3U8 m3u8) {
        List<ExtXStreamInf> variants = m3u8.EXT_X_STREAM_INF_LIST;
        pick("Select Resolution", variants, v -> StringUtils.defaultString(v.RESOLUTION) + "   " + v.BANDWIDTH + "bps", false, variant -> {
            M3U8ResolutionInfo info = new M3U8ResolutionInfo();
            info.videoUrl = variant.url;
            info.videoCODECS = variant.CODECS;
            info.videoBANDWIDTH = variant.BANDWIDTH;
            // info.audio stays null when the variant's audio group has no rendition with a URI.
            pick("Select Audio", renditions(m3u8, "AUDIO", variant.AUDIO), m -> m.NAME, false, audio -> {
                info.audio = audio;
                pick("Select Subtitle", renditions(m3u8, "SUBTITLES", variant.SUBTITLES), m -> m.NAME, true, subtitle -> {
                    // A null subtitle means None was picked or no subtitle rendition with a URI
                    // exists.
                    if (subtitle != null) {
                        info.subtitleList.add(subtitle);
                    }
                    plan.setExtralM3U8ResolutionInfo(info);
                    resumeWithChoice(plan);
                });
            });
        });
    }

    /**
     * Keeps renditions of the given TYPE in the variant's group that carry a URI;
     * StringUtils.equals lets a null group id match only renditions without GROUP_ID.
     */
    private static List<ExtXMedia> renditions(M3U8 m3u8, String type, String groupId) {
        List<ExtXMedia> list = new ArrayList<>();
        for (ExtXMedia media : m3u8.EXT_X_MEDIA_LIST) {
            if (type.equals(media.TYPE) && StringUtils.equals(groupId, media.GROUP_ID) && StringUtils.isNotEmpty(media.URI)) {
                list.add(media);
            }
        }
        return list;
    }

    private void chooseMpd(Plan plan, Mpd mpd) {
        // A label reads, e.g., "720p   2000000bps", or just the bandwidth when a representation
        // has no height.
        Function<Representation, String> label = r -> (r.height != null ? r.height + "p   " : "") + r.bandwidth + "bps";
        pick("Select Resolution", representations(mpd, "video"), label, false, video -> {
            pick("Select Audio", representations(mpd, "audio"), label, false, audio -> {
                MPDResolutionInfo info = new MPDResolutionInfo();
                // An empty id when the MPD offers no representation of that kind; chosenSets then
                // keeps no set of that kind unless a representation's id is itself empty.
                info.videoId = video == null ? "" : video.id;
                info.audioId = audio == null ? "" : audio.id;
                plan.setExtralMPDResolutionInfo(info);
                resumeWithChoice(plan);
            });
        });
    }

    /**
     * Flattens every set of one contentType, so representations from several video sets are
     * offered in one list.
     */
    private static List<Representation> representations(Mpd mpd, String contentType) {
        List<Representation> list = new ArrayList<>();
        for (AdaptationSet set : mpd.period.adaptationSetList) {
            if (contentType.equals(set.contentType)) {
                list.addAll(set.representationList);
            }
        }
        return list;
    }

    /** The video streams, then audio alone as mp3 (plain or at 320k); then the audio stream. */
    private void chooseYt(Plan plan, JSONObject data) {
        // Labels keep the videoList order, then two audio-only entries; the index maps back by
        // position: below size is a video, size is plain mp3, size + 1 is mp3 at 320k. With 3
        // videos, index 4 gives videoUrl "" and boostAudio true.
        JSONArray videos = data.getJSONArray("videoList");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) {
            labels.add(videos.getJSONObject(i).getString("label"));
        }
        labels.add("audio only (mp3)");
        labels.add("audio only (mp3 320k)");
        DialogHelper.select(getContext(), data.getString("title"), labels.toArray(new String[0]), index -> {
            YtResolutionInfo info = new YtResolutionInfo();
            info.videoUrl = index < videos.size() ? videos.getJSONObject(index).getString("url") : "";
            info.boostAudio = index == videos.size() + 1;
            // The audio stream is picked in every case, even with a video; an empty audioList
            // stops here with a toast, and the plan is not resumed.
            pick("Select Audio", data.getJSONArray("audioList").toJavaList(JSONObject.class), a -> a.getString("label"), false, audio -> {
                if (audio == null) {
                    Toast.makeText(getContext(), "no audio stream", Toast.LENGTH_SHORT).show();
                    return;
                }
                info.audioUrl = audio.getString("url");
                plan.setExtralYtResolutionInfo(info);
                resumeWithChoice(plan);
            });
        });
    }

    /**
     * One item of the list: none when it is empty, the only one without asking, else the one the
     * user picks (optional adds a "None" choice, given as null).
     */
    private <T> void pick(String title, List<T> items, Function<T, String> label, boolean optional, Consumer<T> consumer) {
        // An empty list gives null at once; a single required item is taken without a dialog; a
        // single optional item still asks, since None is a real choice.
        if (items.isEmpty() || items.size() == 1 && !optional) {
            consumer.accept(items.isEmpty() ? null : items.get(0));
            return;
        }
        List<String> labels = new ArrayList<>();
        items.forEach(item -> labels.add(label.apply(item)));
        if (optional) {
            labels.add("None");
        }
        // An index past the items is the None entry, passed on as null.
        DialogHelper.select(getContext(), title, labels.toArray(new String[0]), i -> consumer.accept(i < items.size() ? items.get(i) : null));
    }

    /**
     * Stores the choice in the database before resuming, so the task starts with it; then reloads
     * the rows.
     */
    private void resumeWithChoice(Plan plan) {
        Plan.updateExtral(plan.getId(), plan.extral);
        DownloadTasks.resume(getContext(), plan.getId());
        getData();
    }

    /**
     * Throws ClassCastException when the view's context is not an Activity; the menu, confirm,
     * torrent and stream dialogs take one.
     */
    private Activity activity() {
        return (Activity) getContext();
    }
}
