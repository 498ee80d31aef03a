/*
 * Runs one DASH task through the BaseDownloadTask hooks. prepare resets the counters; download
 * reads the cached MPD, keeps the chosen representations, maps each init section and segment to a
 * numbered local file, and submits the missing ones to a fixed pool. The task finishes once
 * completed reaches total, and produceResult then rebuilds local.mpd over the saved files with
 * writeLocalMpd and hands it to MpdMerger. completed and total are shared by the pool threads, the
 * thread running download and updateProgress; both finish checks run under the task's lock.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * DASH (static MPD) download: the init section and segments of the chosen Representations are
 * fetched concurrently, then written into a local manifest that MpdMerger merges.
 */
public final class MpdDownloadTask extends BaseDownloadTask {
    private static final String TAG = MpdDownloadTask.class.getSimpleName();

    /**
     * Created in each download call, sized by the threadNumber setting, and also used to resubmit
     * failed segments.
     */
    private ExecutorService executor;
    /**
     * URLs of segments saved, fetched now or found on disk; only its size is read, so a URL listed
     * twice for two byte ranges still counts as two segments.
     */
    private final List<String> completed = Collections.synchronizedList(new LinkedList<>());
    /**
     * Number of files to have, set once the file map is built; 0 until then, which updateProgress
     * treats as no progress yet.
     */
    private volatile int total = 0;
    /**
     * Downloaded byte count at the previous updateProgress call; the difference between calls is
     * reported as speed.
     */
    private volatile long lastBytes = 0L;

    public MpdDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * The AdaptationSets holding the chosen Representations, each with only that one; without a
     * choice the first Representation of each set.
     */
    static List<AdaptationSet> chosenSets(Mpd mpd, MPDResolutionInfo info) {
        // For each set, the first matching representation is kept and the set's own list is cut
        // down to it, changing the AdaptationSet in place; sets with no match are left out.
        // Without info, every set keeps its first representation, matched by identity.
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

    /**
     * The file a Representation's segment is saved as: "init" for its init section, else its
     * number from 1. Numbered names let the local manifest list them with a SegmentTemplate.
     */
    static String localName(Representation rep, String number) {
        // E.g. number 3 with a webm mimeType gives "r", the first 8 chars of the id's md5,
        // "_3.webm"; the hash gives names of fixed length whatever characters the id has.
        String ext = rep.mimeType != null && rep.mimeType.contains("webm") ? ".webm" : ".mp4";
        return "r" + TextUtil.md5(rep.id).substring(0, 8) + "_" + number + ext;
    }

    /**
     * Writes local.mpd in the task folder: each chosen Representation with the segments saved
     * from number 1 on (a SegmentTemplate and timeline over the local names).
     */
    static MPDMergeData writeLocalMpd(Plan plan, String taskDir, List<AdaptationSet> sets) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("MPD", "urn:mpeg:dash:schema:mpd:2011")
                .addAttribute("type", "static")
                .addAttribute("profiles", "urn:mpeg:dash:profile:isoff-live:2011")
                .addAttribute("minBufferTime", "PT2S");
        Element period = root.addElement("Period");
        double seconds = 0;
        for (AdaptationSet set : sets) {
            Representation rep = set.representationList.get(0);
            int count = 0;
            // Counts saved segments by probing 1, 2, 3 until a file is missing, so a gap ends the
            // count and later segments stay out of the manifest.
            while (new File(taskDir + localName(rep, (count + 1) + "")).exists()) {
                count++;
            }
            // A missing timescale becomes 1 and a missing duration equals the timescale, so each
            // segment then counts as one second.
            String timescale = StringUtils.defaultIfEmpty(rep.segmentList.timescale, "1");
            String duration = StringUtils.defaultIfEmpty(rep.segmentList.duration, timescale);
            // Keeps the longest track's length: e.g. 150 segments of duration 192000 at timescale
            // 48000 give 600 s.
            seconds = Math.max(seconds, count * Double.parseDouble(duration) / Double.parseDouble(timescale));
            Element setElement = period.addElement("AdaptationSet");
            // The local entries carry over the source set's and representation's attributes.
            MpdMerger.saveAttributes(set, setElement);
            Element repElement = setElement.addElement("Representation");
            MpdMerger.saveAttributes(rep, repElement);
            Element template = repElement.addElement("SegmentTemplate")
                    .addAttribute("timescale", timescale)
                    .addAttribute("media", localName(rep, "$Number$"))
                    .addAttribute("startNumber", "1");
            // The initialization attribute is set only when the init file was saved.
            if (new File(taskDir + localName(rep, "init")).exists()) {
                template.addAttribute("initialization", localName(rep, "init"));
            }
            // One S entry with r = count - 1 repeats covers all count segments at the same
            // duration d, starting at t 0.
            template.addElement("SegmentTimeline").addElement("S")
                    .addAttribute("t", "0").addAttribute("d", duration).addAttribute("r", (count - 1) + "");
        }
        // Locale.ROOT keeps a dot as the decimal sign whatever the device locale, e.g. PT600.000S.
        root.addAttribute("mediaPresentationDuration", String.format(Locale.ROOT, "PT%.3fS", seconds));
        File mpdFile = new File(taskDir + "local.mpd");
        FileReset.reset(mpdFile);
        FileUtils.writeStringToFile(mpdFile, document.asXML(), StandardCharsets.UTF_8);
        MPDMergeData data = new MPDMergeData();
        data.plan = plan;
        data.mpdFile = mpdFile;
        return data;
    }

    /**
     * Reads the plan and the cached MPD afresh instead of using download's state, so it works on
     * its own once the segments are on disk.
     */
    public static MPDMergeData buildMergeData(long taskId, String taskDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        return writeLocalMpd(plan, taskDir, chosenSets(Mpd.readMpdFile(taskDir), plan.getExtralMPDResolutionInfo()));
    }

    /**
     * Fetches one segment into its file through a temporary one, so a file that exists is whole.
     */
    static void fetch(String url, Map<String, String> headers, File target, Consumer<Long> progress) throws IOException {
        File tmp = new File(target.getAbsolutePath() + "_downloading");
        FileReset.reset(tmp);
        HttpClientUtil.download(url, headers, tmp.getAbsolutePath(), progress);
        tmp.renameTo(target);
    }

    /**
     * Holds the task's lock, like download's final check, so the size test and finishTask see one
     * count at a time. A failure resubmits the same Runnable to the pool, with no limit on tries
     * here.
     */
    private synchronized void onSegmentResult(Runnable job, String url, boolean success) {
        if (success) {
            completed.add(url);
            // isRunning keeps a paused or stopped task from being finished by a segment that
            // completes late.
            if (completed.size() >= total && isRunning()) {
                finishTask();
            }
        } else if (executor != null) {
            executor.submit(job);
        }
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) throws IOException {
        MPDMergeData data = buildMergeData(getTaskId(), getTaskDir());
        Log.d(TAG, "下载完成开始合并");
        // The consumer is passed on, so the merger reports the merged file or the error to the
        // base class.
        MpdMerger.mergeMpd(getContext(), getTaskId(), data, consumer);
    }

    @Override
    protected void prepare(Plan plan) {
        // Resets the shared counters so a resumed task counts from zero; segments already on disk
        // are added again during download.
        total = 0;
        completed.clear();
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        long now = getDownloadedBytes();
        long speed = now - lastBytes;
        lastBytes = now;
        // Nothing is reported before total is set; e.g. 37 of 120 files gives 30 by integer
        // division and "37 / 120".
        if (total > 0) {
            int done = completed.size();
            progressInfo.setProgress(done * 100 / total, done + " / " + total);
            // Clamped at 0 for when the byte count went down between calls.
            progressInfo.setSpeed(Math.max(speed, 0));
        }
    }

    @Override
    protected void download(Plan plan) throws IOException {
        Mpd mpd = Mpd.readMpdFile(getTaskDir());
        // file -> {url, byte range or null}
        Map<File, String[]> files = new LinkedHashMap<>();
        // The LinkedHashMap keeps files in manifest order: per chosen set, the init section first,
        // then segments numbered from 1 by position, the same names writeLocalMpd probes.
        for (AdaptationSet set : chosenSets(mpd, plan.getExtralMPDResolutionInfo())) {
            Representation rep = set.representationList.get(0);
            if (rep.segmentList.initialization != null) {
                SegmentList.Initialization init = rep.segmentList.initialization;
                files.put(new File(getTaskDir() + localName(rep, "init")), new String[]{init.sourceURL, init.range});
            }
            for (int i = 0; i < rep.segmentList.segmentURLList.size(); i++) {
                SegmentURL segment = rep.segmentList.segmentURLList.get(i);
                files.put(new File(getTaskDir() + localName(rep, (i + 1) + "")), new String[]{segment.media, segment.mediaRange});
            }
        }
        // total counts init sections too, so it is reached only when every file is saved.
        total = files.size();
        executor = Executors.newFixedThreadPool(DownloadTasks.getListener().loadSettings().threadNumber);
        for (Map.Entry<File, String[]> file : files.entrySet()) {
            String url = file.getValue()[0];
            Map<String, String> headers = plan.getHeader();
            // A segment given as a byte range of a URL is fetched with a Range header, e.g.
            // "bytes=0-999".
            if (file.getValue()[1] != null) {
                headers.put("Range", "bytes=" + file.getValue()[1]);
            }
            // Files from an earlier run count as done at once; fetch renames only a finished
            // download into place.
            if (file.getKey().exists()) {
                completed.add(url);
                continue;
            }
            // An anonymous class rather than a lambda, so the job can pass itself to
            // onSegmentResult to be resubmitted.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetch(url, headers, file.getKey(), MpdDownloadTask.this::addDownloaded);
                        onSegmentResult(this, url, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onSegmentResult(this, url, false);
                    }
                }
            });
        }
        // Covers the case where no job was submitted, because every file existed or there were
        // none, so no segment callback would finish the task.
        synchronized (this) {
            if (completed.size() >= total && isRunning()) {
                finishTask();
            }
        }
    }

    @Override
    protected void release() {
        // Shuts down the pool built in download, which also ends further resubmission of failed
        // segments.
        ExecutorUtil.shutdown(executor);
    }
}
