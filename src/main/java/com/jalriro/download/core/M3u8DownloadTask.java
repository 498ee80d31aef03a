/*
 * Downloads an HLS stream by turning each playlist entry into a Runnable, running them on a fixed
 * thread pool and merging the parts once all are on disk. download picks the video playlist, which
 * is the chosen variant when the cached top-level playlist is a master, and adds the chosen audio
 * and subtitle playlists. It counts every segment in totalSegments. parseSegments loads each
 * playlist from a JSON cache keyed by the md5 of its URL, fetching and caching it on a miss, and
 * fetches keys and init maps before building tasks. Workers report to the synchronized
 * handleSegmentResult, which finishes the task when completions reach the total and resubmits
 * failures; produceResult then builds the merge inputs and hands them to M3u8Merger.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.common.util.UriHelper;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXMap;
import com.jalriro.download.m3u8.ExtXMedia;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;

import app.download.task.DownloadTasks;
import app.download.m3u8.M3u8Merger;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * m3u8类型视频下载<br/>
 * 各分段并发下载,全部完成后合并<br/>
 */
public final class M3u8DownloadTask extends BaseDownloadTask {

    private static final String TAG = M3u8DownloadTask.class.getSimpleName();
    private ExecutorService executor;

    /**
     * Segments finished in this run or found already on disk; its size against totalSegments
     * decides when the task ends and gives the progress count.
     */
    private List<SegmentTask> completedSegments = Collections.synchronizedList(new LinkedList<>());
    private volatile int totalSegments = 0;
    private volatile long lastBytes = 0L;

    public M3u8DownloadTask(final DownloadService service, final long taskId) {
        super(service, taskId);
    }

    /**
     * 加载m3u8(本地没有缓存时先下载),下载密钥和ext-x-map,再为每个分段生成下载任务
     */
    private List<SegmentTask> parseSegments(String url, Map<String, String> headers) throws IOException {
        // An empty URL yields no segments rather than an error.
        if (StringUtils.isEmpty(url)) {
            return new LinkedList<>();
        }

        M3U8 m3u8 = loadCachedM3U8(getTaskDir(), url);
        if (m3u8 == null) {
            Log.d(TAG, "本地m3u8.json不存在，开始下载");
            if (url.startsWith("http")) {
                File tmp = new File(getTaskDir() + "tmp.m3u8");
                // A remote playlist is saved to tmp.m3u8, parsed from that text and deleted; only
                // the JSON cache written below is kept, so a restart skips the network fetch.
                m3u8 = M3U8.parse(HttpClientUtil.download(url, headers, tmp.getAbsolutePath(), null), FileUtils.readFileToString(tmp, "utf-8"));
                tmp.delete();
            } else {
                String content = FileReset.readFile(getContext(), UriHelper.toPath(url));
                m3u8 = M3U8.parse("", content);
            }
            saveCachedM3U8(getTaskDir(), url, m3u8);
        }
        Log.d(TAG, "m3u8加载完成");

        if (m3u8.isEncrypted()) {
            String method = m3u8.getEncryptMethod();
            // The method is stored on the plan before the checks below, so it is recorded even
            // when the download is then refused.
            Plan.updateM3U8EncryptMethod(getTaskId(), method);
            if (!method.equals("AES-128")) {
                throw new UnsupportedOperationException("unsupport " + method + " encrypted m3u8");
            }
            if (!DownloadTasks.getListener().loadSettings().fullVersion) {
                throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
            }
        }
        for (ExtInf extInf : m3u8.EXT_INF_LIST) {
            String key = null;
            if (extInf.extXKey != null) {
                key = extInf.extXKey.URI;
                // Key files are named by the md5 of the key URI and fetched only when absent, so
                // segments sharing a key download it once and a restart reuses it.
                File keyFile = new File(getTaskDir() + TextUtil.md5(key) + ".key");
                if (!keyFile.exists()) {
                    try {
                        HttpClientUtil.download(key, headers, keyFile.getAbsolutePath(), null);
                    } catch (Exception e) {
                        throw new IOException("download encrypt key error: " + e.getMessage(), e);
                    }
                }
            }
            ExtXMap extXMap = extInf.extXMap;
            if (extXMap != null) {
                try {
                    File mapFile = new File(getTaskDir() + extXMap.getFileName());
                    if (!mapFile.exists()) {
                        Map<String, String> map = new HashMap<>();
                        map.putAll(headers);
                        if(extXMap.getByteRangeLength() > 0) {
                            // The Range end is inclusive: offset 100 with length 50 requests
                            // bytes=100-149.
                            map.put("Range", "bytes=" + extXMap.getByteRangeOffset() + "-" + (extXMap.getByteRangeOffset() + extXMap.getByteRangeLength() - 1));
                        }
                        HttpClientUtil.download(extXMap.URI, map, mapFile.getAbsolutePath(), null);
                    }
                }catch (Exception e) {
                    throw new IOException("download ext-x-map error: " + e.getMessage());
                }
            }
        }
        List<SegmentTask> segmentTasks = new LinkedList<>();
        for (ExtInf extInf : m3u8.EXT_INF_LIST) {
            // Each segment gets its own header copy, so a Range added for one segment does not
            // leak into the others.
            Map<String, String> map = new HashMap<>();
            map.putAll(headers);
            if(extInf.getByteRangeLength() > 0) {
                map.put("Range", "bytes=" + extInf.getByteRangeOffset() + "-" + (extInf.getByteRangeOffset()+extInf.getByteRangeLength()-1));
            }
            // This final path exists only after the segment is fully written, which download
            // relies on to skip finished segments after a restart.
            String target = getTaskDir() + extInf.getFileName();
            Log.d(TAG, "目标文件:" + target);
            segmentTasks.add(new SegmentTask(this, extInf, map, target));
        }
        return segmentTasks;
    }

    /**
     * Static so it can run from the task id and directory alone; it expects the playlists to be
     * cached already, as parseSegments leaves them.
     */
    public static M3U8MergeData buildMergeData(long taskId, String taskDir) throws IOException {
        //合并数据
        Plan plan = Plan.getPlan(taskId);
        M3U8ResolutionInfo info = plan.getExtralM3U8ResolutionInfo();

        M3U8MergeData mergeData = new M3U8MergeData();
        mergeData.plan = plan;

        M3U8 masterM3U8 = loadCachedM3U8(taskDir, plan.url);
        // For a master playlist the chosen variant's cached playlist is used; otherwise the
        // top-level playlist is the video playlist.
        M3U8 videoM3u8 = masterM3U8.isMaster() ? loadCachedM3U8(taskDir, info.videoUrl) : masterM3U8;
        File videoM3u8File = new File(taskDir + "video.m3u8");
        videoM3u8.toLocalM3U8File(videoM3u8File, taskDir);

        //有音轨或字幕时,生成stream.m3u8
        boolean hasAudio = false;
        boolean hasSubtitles = false;
        if (info != null) {
            if (info.audio != null) {
                hasAudio = true;
            }
            if (!info.subtitleList.isEmpty()) {
                hasSubtitles = true;
            }
        }

        // With only video the local video playlist is merged directly; otherwise a small master
        // playlist pointing to it is written.
        if (!hasAudio && !hasSubtitles) {
            mergeData.m3u8File = videoM3u8File;
        } else {
            File audioM3u8File = new File(taskDir + "audio.m3u8");
            if (hasAudio) {
                String url = info.audio.URI;
                M3U8 audio = loadCachedM3U8(taskDir, url);
                audio.toLocalM3U8File(audioM3u8File, taskDir);
            }

            List<File> subtitleFiles = new LinkedList<>();
            for (ExtXMedia media : info.subtitleList) {
                // The name is the first three letters of NAME when it has at least three, else
                // LANGUAGE, both lowercased: NAME English gives eng.m3u8, and getName drops any
                // directory part.
                String lang = StringUtils.isNotEmpty(media.NAME) && media.NAME.length() >= 3 ? media.NAME.substring(0, 3).toLowerCase() : media.LANGUAGE.toLowerCase();
                File subtitleM3U8File = new File(taskDir + new File(lang + ".m3u8").getName());
                String url = media.URI;
                M3U8 subtitle = loadCachedM3U8(taskDir, url);
                subtitle.toLocalM3U8File(subtitleM3U8File, taskDir);
                if (subtitleM3U8File.exists()) {
                    subtitleFiles.add(subtitleM3U8File);
                }
            }

            File streamM3U8File = new File(taskDir + "stream.m3u8");
            FileReset.reset(streamM3U8File);
            StringBuilder builder = new StringBuilder();
            builder.append("#EXTM3U");
            builder.append("\n#EXT-X-VERSION:5");
            // Uses the chosen variant's codecs and bandwidth, and references the audio group only
            // when audio.m3u8 exists; subtitles are not listed here but passed in
            // subtitleFileList.
            builder.append("\n#EXT-X-STREAM-INF:CODECS=\"").append(info.videoCODECS).append("\",BANDWIDTH=").append(info.videoBANDWIDTH);
            if (audioM3u8File.exists()) {
                builder.append(",AUDIO=\"AudioGroup\"");
            }
            builder.append("\n").append(videoM3u8File.getName());
            if (audioM3u8File.exists()) {
                builder.append("\n");
                builder.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"AudioGroup\",NAME=\"Audio\",URI=\"").append(audioM3u8File.getName()).append("\"");
            }
            FileUtils.writeStringToFile(streamM3U8File, builder.toString(), StandardCharsets.UTF_8);
            Log.d(TAG, "生成stream.m3u8: " + builder.toString());
            Log.d(TAG, "下载完成开始合并");
            mergeData.m3u8File = streamM3U8File;

            mergeData.subtitleFileList = subtitleFiles;
        }
        return mergeData;
    }

    /**
     * Holds the task's own lock, the same one download takes for its final check, so completion
     * checks never interleave.
     */
    private synchronized void handleSegmentResult(SegmentTask segmentTask, boolean isSuccess) {
        if (isSuccess) {
            completedSegments.add(segmentTask);
            if (completedSegments.size() >= totalSegments) {
                //全部分段已完成
                finishTask();
            }
        } else if (segmentTask.retryCount++ < 5) {
            // up to 5 retries, as a live segment gets
            if (executor != null) {
                // retryCount is compared before it is incremented, so failures one to five are
                // resubmitted and the sixth reports an error.
                executor.submit(segmentTask);
            }
        } else if (isRunning()) {
            // Raised only while still running, so failures arriving after a pause or stop do not
            // become an error.
            handleError(new IOException("fail to download " + segmentTask.extInf.url));
        }
    }


    /**
     * 单个分段的下载任务
     */
    private static class SegmentTask implements Runnable {

        /**
         * Final segment file; the worker writes path_downloading and moves or decrypts into this
         * path only on success.
         */
        private String path;
        private ExtInf extInf;
        private Map<String, String> headers;
        private M3u8DownloadTask owner;
        private int retryCount = 0;

        public SegmentTask(M3u8DownloadTask owner, ExtInf extInf, Map<String, String> headers, String path) {
            this.owner = owner;
            this.extInf = extInf;
            this.headers = headers;
            this.path = path;
        }

        private void onProgress(Long addBytes) {
            // Adds the received bytes to the owner's counter, which updateProgress turns into a
            // speed.
            owner.addDownloaded(addBytes);
        }


        @Override
        public void run() {
            File out = new File(path + "_downloading");
            FileReset.reset(out);
            try {
                HttpClientUtil.download(extInf.url, headers, out.getAbsolutePath(), this::onProgress);
                if (extInf.extXMap != null) {
                    //需要合并到文件头部
                    File mapFile = new File(out.getParent() + "/" + extInf.extXMap.getFileName());
                    if (mapFile.exists()) {
                        // The init map is prepended: its bytes go into path_map_merge, the segment
                        // bytes are appended, and the result replaces path_downloading, so the
                        // step below sees one combined file.
                        File map = new File(path + "_map_merge");
                        FileReset.reset(map);
                        byte[] bytes = FileUtils.readFileToByteArray(mapFile);
                        FileUtils.writeByteArrayToFile(map, bytes, false);
                        bytes = FileUtils.readFileToByteArray(out);
                        FileUtils.writeByteArrayToFile(map, bytes, true);
                        out.delete();

                        map.renameTo(out);
                    }
                }
                if (extInf.extXKey != null) {
                    // Encrypted segments are decrypted from the temporary file into the final
                    // path; plain ones are renamed into place.
                    DownloadTasks.getListener().decryptSegment(out, new File(path), extInf.extXKey);
                    out.delete();
                } else {
                    out.renameTo(new File(path));
                }
                owner.handleSegmentResult(this, true);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ProtocolException) {
                    //ProtocolException时视为完成，跳过该分段
                    owner.handleSegmentResult(this, true);
                } else {
                    owner.handleSegmentResult(this, false);
                }
            }
        }
    }

    /**
     * Returns null when no cache file exists for the URL, which parseSegments treats as a miss.
     */
    public static M3U8 loadCachedM3U8(String taskDir, String url) throws IOException {
        File json = new File(taskDir + TextUtil.md5(url) + ".json");
        if (!json.exists()) {
            return null;
        }
        return JSON.parseObject(FileUtils.readFileToString(json, "utf-8"), M3U8.class);
    }

    public static void saveCachedM3U8(String taskDir, String url, M3U8 m3u8) throws IOException {
        // With no URL the playlist's own m3u8Url becomes the key, as when UrlDownloadTask passes
        // null.
        if (StringUtils.isEmpty(url)) {
            url = m3u8.m3u8Url;
        }
        File json = new File(taskDir + TextUtil.md5(url) + ".json");
        FileUtils.writeStringToFile(json, JSON.toJSONString(m3u8), "utf-8");
    }


    /**
     * 获取合并数据，下载完成，开始合并
     */
    @Override
    protected void produceResult(final Consumer<DownloadResult> resultConsumer) throws IOException {
        M3U8MergeData data = buildMergeData(getTaskId(), getTaskDir());

        Log.d(TAG, "下载完成开始合并");
        M3u8Merger.merge(getContext(), getTaskId(), data, resultConsumer);
    }

    @Override
    protected void prepare(Plan plan) {
        totalSegments = 0;
        completedSegments.clear();
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        if (lastBytes == 0L) {
            lastBytes = getDownloadedBytes();
        } else {
            long now = getDownloadedBytes();
            long speed = now - lastBytes;
            lastBytes = now;
            if (speed > 0) {
                // Integer percentage of done over total: 30 of 120 gives 25 and the text 30 / 120,
                // refreshed only when bytes arrived since the previous call.
                int all = totalSegments;
                int done = completedSegments.size();
                progressInfo.setProgress(done * 100 / all, done + " / " + all);
                progressInfo.setSpeed(speed);
            }
        }
    }


    @Override
    protected void download(final Plan plan) throws IOException {
        List<SegmentTask> segmentTasks = new LinkedList<>();
        M3U8ResolutionInfo info = plan.getExtralM3U8ResolutionInfo();
        M3U8 m3u8 = loadCachedM3U8(getTaskDir(), plan.url);
        // Only a cached master playlist switches to the variant URL; with no cache the plan URL
        // itself is parsed as the playlist.
        if (m3u8 != null && m3u8.isMaster()) {
            segmentTasks.addAll(parseSegments(info.videoUrl, plan.getHeader()));
        } else {
            segmentTasks.addAll(parseSegments(plan.url, plan.getHeader()));
        }
        if (info != null) {
            if (info.audio != null) {
                segmentTasks.addAll(parseSegments(info.audio.URI, plan.getHeader()));
            }
            for (ExtXMedia med : info.subtitleList) {
                segmentTasks.addAll(parseSegments(med.URI, plan.getHeader()));
            }
        }

        // The total covers video, audio and subtitle segments together, so the task ends only when
        // every track is done.
        totalSegments = segmentTasks.size();
        // The pool size comes from the threadNumber setting, and the pool must exist before
        // submitting because handleSegmentResult resubmits failures into it.
        executor = Executors.newFixedThreadPool(DownloadTasks.getListener().loadSettings().threadNumber);
        for (SegmentTask task : segmentTasks) {
            // A segment whose final file already exists is counted done without being fetched
            // again.
            if (new File(task.path).exists()) {
                completedSegments.add(task);
                Log.d(TAG, "下载任务已完成:" + task.extInf.url);
            } else {
                executor.submit(task);
                Log.d(TAG, "提交下载任务:" + task.extInf.url);
            }
        }
        // under the lock of handleSegmentResult, so the last segment and this check merge once
        synchronized (this) {
            // When every segment was already on disk no worker ever reports, so this check is what
            // finishes such a task.
            if (isRunning() && completedSegments.size() >= totalSegments) {
                finishTask();
            }
        }
    }

    @Override
    protected void release() {
        ExecutorUtil.shutdown(executor);
    }
}
