package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;
import com.jalriro.download.mpd.SegmentList;
import com.jalriro.download.mpd.SegmentURL;

import app.download.task.DownloadTasks;
import app.merge.MpdMerger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * DASH (static MPD) download: the init section and segments of the chosen Representations are
 * fetched concurrently, then written into a local manifest that MpdMerger merges.
 */
public final class MpdDownloadTask extends BaseDownloadTask {
    private static final String TAG = "m";

    private ExecutorService executor;
    private final List<String> completed = Collections.synchronizedList(new LinkedList<>());
    private volatile int total = 0;
    private volatile long lastBytes = 0L;

    public MpdDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * The AdaptationSets holding the chosen Representations, each with only that one; without a
     * choice the first Representation of each set.
     */
    static List<AdaptationSet> chosenSets(Mpd mpd, MPDResolutionInfo info) {
        List<AdaptationSet> sets = new ArrayList<>();
        for (AdaptationSet set : mpd.period.adaptationSetList) {
            for (Representation rep : set.representationList) {
                boolean chosen = info == null ? rep == set.representationList.get(0)
                        : ("video".equals(set.contentType) && StringUtils.equals(rep.id, info.videoId))
                        || ("audio".equals(set.contentType) && StringUtils.equals(rep.id, info.audioId));
                if (chosen) {
                    set.representationList = new ArrayList<>(Collections.singletonList(rep));
                    sets.add(set);
                    break;
                }
            }
        }
        return sets;
    }

    /** A segment's file in the task folder, keeping the url's extension for the merge. */
    static String localName(String url) {
        String path = url.split("\\?")[0];
        int dot = path.lastIndexOf('.');
        String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : ".mp4";
        return TextUtil.md5(url) + ext;
    }

    /**
     * Points a chosen set's SegmentList at the given saved files and writes them all into
     * local.mpd in the task folder.
     */
    static MPDMergeData writeLocalMpd(Plan plan, String taskDir, List<AdaptationSet> sets, double seconds) throws IOException {
        File mpdFile = new File(taskDir + "local.mpd");
        FileReset.reset(mpdFile);
        FileUtils.writeStringToFile(mpdFile, Mpd.toLocalXml(sets, seconds), StandardCharsets.UTF_8);
        MPDMergeData data = new MPDMergeData();
        data.plan = plan;
        data.mpdFile = mpdFile;
        return data;
    }

    static SegmentList localList(SegmentList remote, String initUrl, List<String> urls, String taskDir) {
        SegmentList list = new SegmentList();
        list.timescale = remote.timescale;
        list.duration = remote.duration;
        if (initUrl != null) {
            list.initialization = new SegmentList.Initialization();
            list.initialization.sourceURL = localName(initUrl);
        }
        for (String url : urls) {
            if (new File(taskDir + localName(url)).exists()) {
                SegmentURL segment = new SegmentURL();
                segment.media = localName(url);
                list.segmentURLList.add(segment);
            }
        }
        return list;
    }

    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        Mpd mpd = Mpd.readMpdFile(taskDir);
        List<AdaptationSet> sets = chosenSets(mpd, plan.getExtralMPDResolutionInfo());
        for (AdaptationSet set : sets) {
            Representation rep = set.representationList.get(0);
            List<String> urls = new ArrayList<>();
            for (SegmentURL url : rep.segmentList.segmentURLList) {
                urls.add(url.media);
            }
            String init = rep.segmentList.initialization == null ? null : rep.segmentList.initialization.sourceURL;
            rep.segmentList = localList(rep.segmentList, init, urls, taskDir);
        }
        return writeLocalMpd(plan, taskDir, sets, Mpd.seconds(mpd.mediaPresentationDuration));
    }

    /**
     * Fetches one segment into its file through a temporary one, so a file that exists is whole.
     */
    static void fetch(String url, Map<String, String> headers, String taskDir, Consumer<Long> progress) throws IOException {
        File target = new File(taskDir + localName(url));
        File tmp = new File(target.getAbsolutePath() + "_downloading");
        FileReset.reset(tmp);
        HttpClientUtil.download(url, headers, tmp.getAbsolutePath(), progress);
        tmp.renameTo(target);
    }

    private synchronized void onSegmentResult(Runnable job, String url, boolean success) {
        if (success) {
            completed.add(url);
            if (completed.size() >= total && isRunning()) {
                startTask();
            }
        } else if (executor != null) {
            executor.submit(job);
        }
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) throws IOException {
        MPDMergeData data = buildMergeData(getTaskId(), getTaskDir());
        Log.d(TAG, "下载完成开始合并");
        MpdMerger.mergeMpd(getContext(), getTaskId(), data, consumer);
    }

    @Override
    protected void prepare(Plan plan) {
        total = 0;
        completed.clear();
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        long now = getDownloadedBytes();
        long speed = now - lastBytes;
        lastBytes = now;
        if (total > 0) {
            int done = completed.size();
            progressInfo.setProgress(done * 100 / total, done + " / " + total);
            progressInfo.setSpeed(Math.max(speed, 0));
        }
    }

    @Override
    protected void download(Plan plan) throws IOException {
        Mpd mpd = Mpd.readMpdFile(getTaskDir());
        List<String> urls = new ArrayList<>();
        for (AdaptationSet set : chosenSets(mpd, plan.getExtralMPDResolutionInfo())) {
            SegmentList list = set.representationList.get(0).segmentList;
            if (list.initialization != null) {
                urls.add(list.initialization.sourceURL);
            }
            for (SegmentURL url : list.segmentURLList) {
                urls.add(url.media);
            }
        }
        total = urls.size();
        executor = Executors.newFixedThreadPool(DownloadTasks.getListener().loadSettings().threadNumber);
        for (String url : urls) {
            if (new File(getTaskDir() + localName(url)).exists()) {
                completed.add(url);
                continue;
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(url, plan.getHeader(), getTaskDir(), MpdDownloadTask.this::addDownloaded);
                        onSegmentResult(this, url, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onSegmentResult(this, url, false);
                    }
                }
            });
        }
        synchronized (this) {
            if (completed.size() >= total && isRunning()) {
                startTask();
            }
        }
    }

    @Override
    protected void release() {
        ExecutorUtil.shutdown(executor);
    }
}
