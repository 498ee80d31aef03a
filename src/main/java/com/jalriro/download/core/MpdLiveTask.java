/*
 * Records a live DASH stream by polling its manifest in a loop. prepare rebuilds the set of seen
 * urls and the per-Representation counters from the segments.json log, so a task started again
 * over the same folder carries on its numbering. download parses each fetched manifest, logs every
 * unseen init or media url through next, and hands the fetches to an eight-thread pool; release
 * shuts that pool down. Each log line is written before its fetch is queued, so the log lists urls
 * whether or not their fetch succeeds.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.mpd.AdaptationSet;
import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.mpd.Representation;
import com.jalriro.download.mpd.SegmentURL;

import app.download.task.DownloadTasks;
import app.merge.MpdMerger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * Records a live (dynamic) DASH stream: polls the manifest and fetches each new segment of the
 * chosen Representations under the next number, logging its url to segments.json, until Finish,
 * the auto-end timeout or the manifest turning static; the saved segments are then merged.
 */
public final class MpdLiveTask extends BaseDownloadTask {
    private static final String TAG = MpdLiveTask.class.getSimpleName();

    private ExecutorService pool;
    /**
     * Every url already logged, init and media alike; a false result from history.add is how
     * download skips a url seen in an earlier poll or an earlier run.
     */
    private final Set<String> history = new HashSet<>();
    /** segments logged per Representation id, so the next one gets the next number */
    private final Map<String, Integer> counts = new HashMap<>();

    public MpdLiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Delegates to MpdDownloadTask, so the merge input is built from the task folder the same way
     * as there.
     */
    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        return MpdDownloadTask.buildMergeData(taskId, taskDir);
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) throws IOException {
        MpdMerger.mergeMpd(getContext(), getTaskId(), buildMergeData(getTaskId(), getTaskDir()), consumer);
    }

    @Override
    protected void prepare(Plan plan) {
        // A new pool is made on each prepare, because release or the end-of-stream branch in
        // download shuts the previous one down.
        pool = Executors.newFixedThreadPool(8);
        // Both are cleared and then refilled from segments.json, so in-memory state matches
        // exactly what the log holds.
        history.clear();
        counts.clear();
        File log = new File(getTaskDir() + "segments.json");
        try {
            // Each log line is one JSON object with rep, url and init; with no log file the list
            // is empty, so a fresh task starts with no history and no counts.
            for (String line : log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8) : new ArrayList<String>()) {
                JSONObject entry = JSON.parseObject(line);
                history.add(entry.getString("url"));
                if (!entry.getBooleanValue("init")) {
                    // Init entries are not counted, so counts holds the last media number given
                    // out; e.g. three media lines for rep "v1" give v1=3, and the next segment
                    // becomes number 4.
                    counts.merge(entry.getString("rep"), 1, Integer::sum);
                }
            }
        } catch (IOException e) {
            // A failed read leaves history and counts with the entries parsed before the failure.
            e.printStackTrace();
        }
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // The percentage is fixed at 0; only the text changes, carrying the size from
        // getDownloadedBytes.
        progressInfo.setProgress(0, TextUtil.formatSize(getDownloadedBytes()));
    }

    /** Logs a new segment and gives the file it is saved as. */
    private File next(Representation rep, String url, boolean init) throws IOException {
        // counts.merge returns the incremented value, so the first media segment of a
        // Representation gets "1"; init segments are named "init" and leave the counter alone.
        String number = init ? "init" : counts.merge(rep.id, 1, Integer::sum) + "";
        JSONObject entry = new JSONObject();
        entry.put("rep", rep.id);
        entry.put("url", url);
        entry.put("init", init);
        // Appends one line per segment (append flag true), the format prepare reads back.
        FileUtils.writeStringToFile(new File(getTaskDir() + "segments.json"), entry.toJSONString() + "\n", StandardCharsets.UTF_8, true);
        return new File(getTaskDir() + MpdDownloadTask.localName(rep, number));
    }

    @Override
    protected void download(Plan plan) throws IOException, InterruptedException {
        // Time of the first failure in the current run of failed manifest fetches; 0 while fetches
        // succeed.
        long errorStart = 0;
        while (isRunning()) {
            Mpd mpd;
            try {
                File tmp = new File(getTaskDir() + "tmp.mpd");
                // The returned url is passed to Mpd.parse as the base for relative segment urls.
                String url = HttpClientUtil.download(plan.url, plan.getHeader(), tmp.getAbsolutePath(), null);
                mpd = Mpd.parse(url, FileUtils.readFileToString(tmp, StandardCharsets.UTF_8));
                tmp.delete();
                errorStart = 0;
            } catch (Exception e) {
                Log.d(TAG, "直播读取mpd错误:" + e.getMessage());
                // Keeps the first failure time, so the timeout measures the whole outage, not the
                // gap since the last attempt.
                errorStart = errorStart > 0 ? errorStart : System.currentTimeMillis();
                // Ends only when the outage exceeds liveTimeoutMillis and liveAutoEnd is non-zero;
                // otherwise it retries every 3 seconds with no limit. E.g. with 60000 ms, failures
                // from t=0 retry in 3 s steps until the first one after 60 s ends the task.
                if (System.currentTimeMillis() - errorStart > DownloadTasks.getListener().loadSettings().liveTimeoutMillis
                        && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                    finishTask();
                    return;
                }
                Thread.sleep(3000);
                continue;
            }
            // For each set chosen from the plan's resolution info, only its first Representation
            // is recorded.
            for (AdaptationSet set : MpdDownloadTask.chosenSets(mpd, plan.getExtralMPDResolutionInfo())) {
                Representation rep = set.representationList.get(0);
                Map<File, String> files = new HashMap<>();
                // history.add is true only for an unseen url, so an init url is logged once per
                // task folder, not once per poll.
                if (rep.segmentList.initialization != null && history.add(rep.segmentList.initialization.sourceURL)) {
                    files.put(next(rep, rep.segmentList.initialization.sourceURL, true), rep.segmentList.initialization.sourceURL);
                }
                for (SegmentURL segment : rep.segmentList.segmentURLList) {
                    // Successive manifests share segment urls; this check gives each url a single
                    // number and a single fetch.
                    if (history.add(segment.media)) {
                        files.put(next(rep, segment.media, false), segment.media);
                    }
                }
                for (Map.Entry<File, String> file : files.entrySet()) {
                    // Fetches run in parallel and may finish in any order; the file names fixed by
                    // next carry the order. A failed fetch is only logged, and its url stays in
                    // history, so later polls skip it.
                    pool.submit(() -> {
                        try {
                            MpdDownloadTask.fetch(file.getValue(), plan.getHeader(), file.getKey(), this::addDownloaded);
                        } catch (IOException e) {
                            Log.d(TAG, "直播下载分段失败: " + file.getValue());
                        }
                    });
                }
            }
            if (!mpd.isLive()) {
                // the stream has ended and the manifest turned static: save what was fetched
                pool.shutdown();
                // Waits up to a minute for queued fetches before finishTask, so the merge finds
                // the files that finished in that time.
                pool.awaitTermination(1, TimeUnit.MINUTES);
                finishTask();
                return;
            }
            // Polls at minimumUpdatePeriod but at most once a second; e.g. "PT2S" sleeps 2000 ms,
            // and a missing value gives 0 s and so 1000 ms.
            Thread.sleep(Math.max(1000, (long) (Mpd.seconds(mpd.minimumUpdatePeriod) * 1000)));
        }
    }

    @Override
    protected void release() {
        // Stops the pool that prepare created.
        ExecutorUtil.shutdown(pool);
    }
}
