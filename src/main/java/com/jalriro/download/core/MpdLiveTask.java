package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * Records a live (dynamic) DASH stream: polls the manifest, fetches each new segment of the chosen
 * Representations and logs it to segments.json, until Finish or the auto-end timeout; the log then
 * becomes a local manifest that MpdMerger merges.
 */
public final class MpdLiveTask extends BaseDownloadTask {
    private static final String TAG = "l";

    private ExecutorService pool;
    private final Set<String> history = new HashSet<>();

    public MpdLiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        List<AdaptationSet> sets = MpdDownloadTask.chosenSets(Mpd.readMpdFile(taskDir), plan.getExtralMPDResolutionInfo());
        Map<String, List<String>> segments = new LinkedHashMap<>();
        Map<String, String> inits = new LinkedHashMap<>();
        double seconds = 0;
        File log = new File(taskDir + "segments.json");
        for (String line : log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8) : new ArrayList<String>()) {
            JSONObject entry = JSON.parseObject(line);
            if (entry.getBooleanValue("init")) {
                inits.put(entry.getString("rep"), entry.getString("url"));
            } else {
                segments.computeIfAbsent(entry.getString("rep"), k -> new ArrayList<>()).add(entry.getString("url"));
            }
        }
        for (AdaptationSet set : sets) {
            Representation rep = set.representationList.get(0);
            rep.segmentList = MpdDownloadTask.localList(rep.segmentList, inits.get(rep.id),
                    segments.getOrDefault(rep.id, new ArrayList<>()), taskDir);
            if ("video".equals(set.contentType) && rep.segmentList.duration != null) {
                seconds = rep.segmentList.segmentURLList.size() * Double.parseDouble(rep.segmentList.duration)
                        / Double.parseDouble(rep.segmentList.timescale);
            }
        }
        return MpdDownloadTask.writeLocalMpd(plan, taskDir, sets, seconds);
    }

    private void log(String rep, String url, boolean init) throws IOException {
        JSONObject entry = new JSONObject();
        entry.put("rep", rep);
        entry.put("url", url);
        entry.put("init", init);
        FileUtils.writeStringToFile(new File(getTaskDir() + "segments.json"), entry.toJSONString() + "\n", StandardCharsets.UTF_8, true);
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) throws IOException {
        MpdMerger.mergeMpd(getContext(), getTaskId(), buildMergeData(getTaskId(), getTaskDir()), consumer);
    }

    @Override
    protected void prepare(Plan plan) {
        pool = Executors.newFixedThreadPool(8);
        history.clear();
        File log = new File(getTaskDir() + "segments.json");
        try {
            for (String line : log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8) : new ArrayList<String>()) {
                history.add(JSON.parseObject(line).getString("url"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        progressInfo.setProgress(0, com.jalriro.common.util.TextUtil.formatSize(getDownloadedBytes()));
    }

    @Override
    protected void download(Plan plan) throws IOException, InterruptedException {
        long errorStart = 0;
        while (isRunning()) {
            Mpd mpd;
            try {
                File tmp = new File(getTaskDir() + "tmp.mpd");
                String url = HttpClientUtil.download(plan.url, plan.getHeader(), tmp.getAbsolutePath(), null);
                mpd = Mpd.parse(url, FileUtils.readFileToString(tmp, StandardCharsets.UTF_8));
                tmp.delete();
                errorStart = 0;
            } catch (Exception e) {
                Log.d(TAG, "直播读取mpd错误:" + e.getMessage());
                errorStart = errorStart > 0 ? errorStart : System.currentTimeMillis();
                if (System.currentTimeMillis() - errorStart > DownloadTasks.getListener().loadSettings().liveTimeoutMillis
                        && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                    startTask();
                    return;
                }
                Thread.sleep(3000);
                continue;
            }
            for (AdaptationSet set : MpdDownloadTask.chosenSets(mpd, plan.getExtralMPDResolutionInfo())) {
                Representation rep = set.representationList.get(0);
                SegmentList list = rep.segmentList;
                List<String> urls = new ArrayList<>();
                if (list.initialization != null && history.add(list.initialization.sourceURL)) {
                    log(rep.id, list.initialization.sourceURL, true);
                    urls.add(list.initialization.sourceURL);
                }
                for (SegmentURL segment : list.segmentURLList) {
                    if (history.add(segment.media)) {
                        log(rep.id, segment.media, false);
                        urls.add(segment.media);
                    }
                }
                for (String url : urls) {
                    pool.submit(() -> {
                        try {
                            MpdDownloadTask.fetch(url, plan.getHeader(), getTaskDir(), this::addDownloaded);
                        } catch (IOException e) {
                            Log.d(TAG, "直播下载分段失败: " + url);
                        }
                    });
                }
            }
            if (!mpd.isLive()) {
                // the stream has ended and the manifest turned static: save what was fetched
                pool.shutdown();
                pool.awaitTermination(1, java.util.concurrent.TimeUnit.MINUTES);
                startTask();
                return;
            }
            Thread.sleep(Math.max(1000, (long) (Mpd.seconds(mpd.minimumUpdatePeriod) * 1000)));
        }
    }

    @Override
    protected void release() {
        ExecutorUtil.shutdown(pool);
    }
}
