/*
 * Records a live HLS stream by polling its playlist over and over and queuing each newly listed
 * segment on a pool of eight worker threads. When recording ends, it builds a local playlist from
 * the saved segments and hands it to the merger. download() is the polling loop: it fetches and
 * parses the playlist and downloads any key and init-map files. It then skips URLs already in the
 * in-memory history, submits a TsDownloadTask for each new one and appends a JSON line (URL,
 * duration, local file name) to a per-task log named by the MD5 of the plan URL. Workers report
 * back through reportSegmentResult into the synchronized handleSegmentResult, which counts bytes
 * or resubmits a failed segment. download() relies on prepare() having created the pool and the
 * history, and produceResult() reads the same log.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.SnowflakeIdGenerator;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.ExtXMap;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;

import app.download.m3u8.M3u8Merger;

import app.download.task.DownloadTasks;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class M3U8LiveTask extends BaseDownloadTask{

    private static final String TAG = M3U8LiveTask.class.getSimpleName();
    /**
     * Created in prepare(), shut down in release(), and also used by handleSegmentResult to
     * resubmit failed segments from worker threads.
     */
    private ExecutorService downloadPool;
    /**
     * Assigned in prepare() and then read by the polling loop; its methods synchronize because
     * both the reload and the loop add to it.
     */
    private volatile TsUrlHistory tsHistory;

    public M3U8LiveTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Rebuilds the playlist from the JSON-lines log, keeping only entries whose local file exists
     * as a non-empty regular file. Segments that failed, gave up after retries or never finished
     * are therefore left out. Log lines that fail to parse are skipped. taskDir is joined to file
     * names by plain concatenation, so it must end with a separator. Example: three logged lines
     * whose second file is zero bytes give a playlist with two entries.
     */
    public static M3U8MergeData buildMergeData(long taskId, String taskDir) throws IOException {
        Plan plan = Plan.getPlan(taskId);
        File videoJsonFile = new File( taskDir + TextUtil.md5(plan.url) + ".json");
        LinkedList<ExtInf> tsSegmentList = new LinkedList<>();
        List<String> list = FileUtils.readLines(videoJsonFile, "utf-8");
        for (String line: list) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            LiveTsInfo tsInfo;
            try {
                tsInfo = JSON.parseObject(line, LiveTsInfo.class);
            }catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // The log stores only the file name (see info.filePath below), so it is resolved
            // against taskDir here.
            File tsFile = new File(taskDir + tsInfo.filePath);
            if (tsFile.exists() && tsFile.isFile() && tsFile.length() > 0) {
                ExtInf segment = new ExtInf();
                segment.duration = tsInfo.duration;
                // The playlist entry points at the local file name rather than the remote URL the
                // log also holds.
                segment.url = tsInfo.filePath;
                tsSegmentList.add(segment);
            }
        }
        File playListM3U8 = new File(taskDir + "video.m3u8");
        FileReset.reset(playListM3U8);
        String playListContent = M3u8Merger.buildPlaylist(tsSegmentList);
        FileUtils.writeStringToFile(playListM3U8, playListContent, StandardCharsets.UTF_8);
        M3U8MergeData data = new M3U8MergeData();
        data.plan = plan;
        data.m3u8File = playListM3U8;
        return data;
    }


    /**
     * Synchronized on the task, so concurrent workers update the byte counter and progress text
     * one at a time. Results that arrive once isRunning() is false are dropped, failures included,
     * so nothing is resubmitted then.
     */
    private synchronized void handleSegmentResult(TsDownloadTask task, boolean ok, long size) {
        if(!this.isRunning()) {
            return;
        }
        if (ok) {
            // A size of 0 comes from a worker that found its target already on disk; it counts as
            // success but adds no bytes.
            if (size > 0) {
                this.addDownloaded(size);
                // The percentage is passed as 0 and only the formatted byte total is shown.
                this.getProgressInfo().setProgress(0, TextUtil.formatSize(this.getDownloadedBytes()));
            }
        } else {
            // The same task object is resubmitted with the same target path. Counts 0 through 4
            // resubmit, so a segment gets at most five retries (six attempts). After that it is
            // only logged, and buildMergeData later omits it because its file never appears.
            if (task.getRetryCount() < 5) { // ts 重试次数
                task.incrementRetryCount();
                downloadPool.submit(task); // 再次提交
                Log.d(TAG, "直播下载ts失败，进入重试， 当前重试次数:" + task.getRetryCount() + ", url=" + task.getSegment().url);
            } else {
                Log.d(TAG, "直播下载ts失败，超过重试次数，跳过");
            }
        }
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> callback) throws IOException {
        String taskDir = this.getTaskDir();
        long taskId = this.getTaskId();
        M3U8MergeData data = buildMergeData(taskId, taskDir);
        Log.d(TAG, "下载完成开始合并");
        M3u8Merger.merge(this.getContext(), taskId, data, callback);
    }

    @Override
    protected void prepare(Plan plan) {
        String taskDir = this.getTaskDir();
        for (File f : new File(taskDir).listFiles()) {
            if (f.getName().endsWith(".ts")) {
                this.addDownloaded(f.length());
            }
        }
        this.downloadPool = Executors.newFixedThreadPool(8);
        this.tsHistory = new TsUrlHistory();
        Log.d(TAG, "直播开始下载");
    }

    @Override
    protected void updateProgress(ProgressInfo info) {
        // do nothing
    }

    @Override
    protected void download(Plan plan) throws IOException, InterruptedException {
        // 加载本地json记录里的ts url到内存
        String taskDir = this.getTaskDir();
        // Reloading the log keeps a restart from downloading segments it already queued. Every
        // logged URL is kept in memory, as the playlist's window may reach back that far.
        File videoJsonFile = new File(taskDir + TextUtil.md5(plan.url) + ".json");
        if(videoJsonFile.exists()) {
            List<String> list = FileUtils.readLines(videoJsonFile, "utf-8");
            tsHistory.capacity = Math.max(tsHistory.capacity, list.size());
            for (String line: list) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                try {
                    LiveTsInfo tsInfo = JSON.parseObject(line, LiveTsInfo.class);
                    tsHistory.addUrl(tsInfo.url);
                }catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
        Log.d(TAG, "直播读取本地video.json完成");

        // 0 means no failure streak is in progress; otherwise it holds the time of the first
        // failed fetch in the current streak.
        long errorStartTime = 0;
        while (true) {

            if(!this.isRunning()){
                break;
            }

            // 获取m3u8文件
            M3U8 m3u8;
            try {
                Log.d(TAG, "直播开始读取m3u8");
                File m3u8Temp = new File(taskDir + "tmp.m3u8");
                String originM3U8String = HttpClientUtil.download(plan.url, plan.getHeader(), m3u8Temp.getAbsolutePath(), null);
                String m3u8String = FileUtils.readFileToString(m3u8Temp, "utf-8");
                m3u8 = M3U8.parse(originM3U8String, m3u8String);
                m3u8Temp.delete();
            } catch (IOException e) {
                // 处理m3u8读取错误，养判断是否到结束时间了
                Log.d(TAG, "直播读取m3u8错误:" + e.getMessage());
                e.printStackTrace();
                // The first failure only starts the clock, so the timeout is checked from the
                // second consecutive failure on. Example: with liveTimeoutMillis 60000 and fetches
                // failing about every 3 s, the task finishes on the first failure more than 60 s
                // after the first one.
                if (errorStartTime <= 0) {
                    errorStartTime = System.currentTimeMillis();
                } else {
                    long errorDuration = System.currentTimeMillis() - errorStartTime;
                    // 错误达到最大结束时间，并且开启了自动结束，就认为直播结束
                    if (errorDuration > DownloadTasks.getListener().loadSettings().liveTimeoutMillis && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                        this.finishTask();
                        Log.d(TAG, "直播下载结束");
                        return;
                    }
                }
                try {
                    // Fixed three-second pause between failed playlist fetches.
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Log.d(TAG, "直播下载结束");
                    return;
                }
                continue;
            }
            // Checked again because the fetch blocks, and the task may have been stopped while it
            // ran.
            if (!this.isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }

            double duration = 0;
            boolean reqedTs = false;
            if (m3u8 != null) {
                // 处理加密信息拿到key
                if (m3u8.isEncrypted()) {
                    String encryptMethod = m3u8.getEncryptMethod();
                    // The method is stored before the checks below, so even an unsupported method
                    // is recorded on the plan.
                    Plan.updateM3U8EncryptMethod(this.getTaskId(), encryptMethod);
                    if (!encryptMethod.equals("AES-128")) {
                        throw new UnsupportedOperationException("unsupport " + encryptMethod + " encrypted m3u8");
                    }
                    if (!DownloadTasks.getListener().loadSettings().fullVersion) {
                        throw new UnsupportedOperationException("only pro version allow to download encrypted m3u8");
                    }
                }
                // Keys and init maps are fetched on this thread before any segment of the round is
                // queued. A key file is named by the MD5 of its URI, so segments sharing a key
                // fetch it once.
                for (ExtInf segment : m3u8.EXT_INF_LIST) {
                    if (segment.extXKey != null) {
                        File key = new File(getTaskDir() + TextUtil.md5(segment.extXKey.URI) + ".key");
                        if (!key.exists()) {
                            try {
                                HttpClientUtil.download(segment.extXKey.URI, plan.getHeader(), key.getAbsolutePath(), null);
                            } catch (Exception e) {
                                throw new IOException("download encrypt key error: " + e.getMessage());
                            }
                        }
                    }
                    // 下载 ts头部初始化数据
                    ExtXMap extXMap = segment.extXMap;
                    if (extXMap != null) {
                        try {
                            File extXMapFile = new File(getTaskDir() + extXMap.getFileName());
                            if (!extXMapFile.exists()) {
                                Map<String, String> headers = new HashMap<>();
                                headers.putAll(plan.getHeader());
                                if (extXMap.getByteRangeLength() > 0) {
                                    // HTTP ranges are inclusive: offset 100 and length 50 give
                                    // bytes=100-149.
                                    headers.put("Range", "bytes=" + extXMap.getByteRangeOffset() + "-" + (extXMap.getByteRangeOffset() + extXMap.getByteRangeLength() - 1));
                                }
                                HttpClientUtil.download(extXMap.URI, headers, extXMapFile.getAbsolutePath(), null);
                            }
                        } catch (Exception e) {
                            throw new IOException("download ext-x-map error: " + e.getMessage());
                        }
                    }
                }

                // the history spans at least the playlist's window, so no listed segment is new again
                tsHistory.capacity = Math.max(tsHistory.capacity, m3u8.EXT_INF_LIST.size());
                for (ExtInf segment : m3u8.EXT_INF_LIST) {
                    String tsUrl = segment.url;
                    if (this.tsHistory.containsUrl(tsUrl)) {
                        Log.d(TAG, "直播" + tsUrl + "已经下载过");
                        continue;
                    }
                    if (downloadPool != null) {
                        // The local name comes from a generated id, not from the URL, so the log
                        // is the only mapping from a segment URL to its file.
                        String tsPath = getTaskDir() + SnowflakeIdGenerator.nextId() + ".ts";
                        TsDownloadTask task = new TsDownloadTask(this, segment, plan.getHeader(), tsPath);
                        downloadPool.submit(task);
                        try {
                            // The URL goes into the history and the log when the segment is
                            // queued, not when it completes. A segment that later exhausts its
                            // retries is therefore not queued again, in this run or after a
                            // restart.
                            this.tsHistory.addUrl(tsUrl);
                            LiveTsInfo info = new LiveTsInfo();
                            info.url = tsUrl;
                            info.duration = segment.duration;
                            File file = new File(tsPath);
                            info.filePath = file.getName();
                            // Appends one JSON object per line, the format read back both by the
                            // reload above and by buildMergeData.
                            FileUtils.writeStringToFile(videoJsonFile,JSON.toJSONString(info) + "\n", "utf-8", true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Keeps the duration of the last new segment in this round, which sets the
                    // next wait.
                    duration = segment.duration;
                    reqedTs = true;
                    Log.d(TAG, "直播下载ts:" + tsUrl);
                }
                if (!reqedTs) {
                    Log.d(TAG, "直播没有新的ts文件");
                }
            } else {
                Log.d(TAG, "直播m3u8为空");
            }
            // 本轮读取成功，重置错误计时
            errorStartTime = 0;
            // 轮询
            long sleepMs = (long) (duration > 0 ? 1000*duration : (m3u8 != null && m3u8.EXT_X_TARGETDURATION > 0) ? 700*m3u8.EXT_X_TARGETDURATION : 2000);
            Log.d(TAG, "直播等待" + sleepMs + ", duration=" + duration);
            Thread.sleep(sleepMs);
        }
        Log.d(TAG, "直播下载结束");
    }

    @Override
    protected void release() {
        ExecutorUtil.shutdown(downloadPool);
    }


    /**
     * One log line, written and read with fastjson; filePath is a bare file name inside the task
     * directory.
     */
    private static class LiveTsInfo implements Serializable {
        public String url; // ts下载的url
        public double duration;// 时间
        public String filePath; // 文件地址
    }


    /**
     * FIFO of the most recently queued URLs: 32, or as many as the longest playlist window seen. A
     * URL that falls out of it is treated as new if the playlist lists it again.
     */
    private static class TsUrlHistory {
        /**
         * Only ever raised, through Math.max in download(), to the log size and to the largest
         * playlist seen.
         */
        private int capacity = 32;
        private LinkedList<String> urls = new LinkedList<>();
        public synchronized void addUrl(String url) {
            urls.add(url);
            if (urls.size() > capacity) {
                urls.removeFirst();
            }
        }
        public synchronized boolean containsUrl(String url) {
           // Linear scan of the list, so each lookup costs up to capacity comparisons.
           return urls.contains(url);
        }
    }



    /**
     * Downloads one segment on a pool thread and reports back to its owner. The same instance is
     * resubmitted on failure, so retryCount accumulates across attempts; its accessors are
     * synchronized because pool threads and the handler both touch it.
     */
    private static class TsDownloadTask implements Runnable {
        private M3U8LiveTask owner;
        private int retryCount = 0;
        private ExtInf segment;
        private Map<String, String> headers;
        private String filePath;

        public ExtInf getSegment() {
            return segment;
        }

        public TsDownloadTask(M3U8LiveTask owner, ExtInf segment, Map<String, String> headers, String filePath) {
            this.owner = owner;
            this.segment = segment;
            this.headers = headers;
            this.filePath = filePath;
        }

        public synchronized int getRetryCount() {
            return retryCount;
        }

        public synchronized void incrementRetryCount() {
            retryCount++;
        }


        @Override
        public void run() {
            File target = new File(filePath);
            // An existing target means an earlier attempt finished, since files reach that name
            // only at the end; it is reported as success with no bytes.
            if (target.exists()) {
                M3U8LiveTask.reportSegmentResult(owner, this, true, 0);
                return;
            }
            // Downloading goes to a sibling file, and only a rename or a decryption produces the
            // target.
            File temp = new File(filePath + "_downloading");
            FileReset.reset(temp);
            try {
                HttpClientUtil.download(segment.url, headers, temp.getAbsolutePath(), null);
                // 头部初始化数据
                if (segment.extXMap != null) {
                    // When the init map is on disk, its bytes followed by the segment bytes go
                    // into a merge file that then takes the temp file's place.
                    File extXMap = new File(temp.getParent() + "/" + segment.extXMap.getFileName());
                    if (extXMap.exists()) {
                        File mergedTemp = new File(filePath + "_map_merge");
                        FileReset.reset(mergedTemp);
                        FileUtils.writeByteArrayToFile(mergedTemp, FileUtils.readFileToByteArray(extXMap), false);
                        FileUtils.writeByteArrayToFile(mergedTemp, FileUtils.readFileToByteArray(temp), true);
                        temp.delete();
                        mergedTemp.renameTo(temp);
                    }
                }

                if (segment.extXKey != null) {
                    // decryptSegment produces the target from the temp file and the segment's key,
                    // after which the temp file is removed.
                    DownloadTasks.getListener().decryptSegment(temp, target, segment.extXKey);
                    temp.delete();
                } else {
                    temp.renameTo(target);
                }

                Plan plan = Plan.getPlan(owner.getTaskId());
                // A missing plan row means the task no longer exists, so the finished file is
                // deleted and no result is reported.
                if (plan != null) {
                    M3U8LiveTask.reportSegmentResult(owner, this, true, target.length());
                } else {
                    target.delete();
                }
            } catch (Exception e) {
                Log.d(getTag() , "下载文件失败: " + segment.url);
                e.printStackTrace();
                // Any exception, decryption included, is reported as a failure and goes through
                // the retry rule in handleSegmentResult.
                M3U8LiveTask.reportSegmentResult(owner, this, false, 0);
            }
        }
    }
    

    static String getTag() {
        return TAG;
    }


    /**
     * Forwards a worker's outcome to the handler of the given owning task.
     */
    static void reportSegmentResult(M3U8LiveTask task, TsDownloadTask tsDownloadTask, boolean ok, long size) {
        task.handleSegmentResult(tsDownloadTask, ok, size);
    }

}
