/*
 * Downloads one HTTP resource in parallel byte ranges and joins them into a single output file.
 * start reads Content-Length, splits the size into ranges, and submits one SegmentTask to a thread
 * pool for each range that has no part file yet. It then blocks in a one-second progress loop
 * until running goes false. Each task writes its range to a temporary file, renames it to the part
 * file, and reports through onTaskResult, which counts successes and concatenates the parts in
 * range order once every range is done. A stop, a fail or a finished join clears running, which
 * ends the loop, and start then rethrows any recorded error.
 */
package app.download;

import android.util.Log;

import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.download.core.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class SegmentDownloader {

    private final static String logTag = "SegmentDownloader";
    /**
     * Read by the monitor loop on the caller thread and cleared from pool threads by stop, hence
     * volatile.
     */
    private volatile boolean running = false;
    private ExecutorService executor;
    private String url;//需要下载的文件地址
    private String partPrefix;//分段文件前缀
    private String outputPath;
    /**
     * Holds tasks whose part file is complete, either found on disk at start or reported
     * successful. Its size is compared against ranges.size() to detect the end.
     */
    private List<SegmentTask> finished = Collections.synchronizedList(new LinkedList<>());
    private Map<String, String> headers;//下载的请求头信息
    /**
     * Replaced with a fresh counter at every start; tasks add bytes through addBytes as
     * HttpClientUtil.download reports them.
     */
    private AtomicLong downloaded;
    /**
     * Each entry is {start, end} with end inclusive, or -1 for the open-ended last range. The
     * order here is the order the parts are joined in.
     */
    private List<long[]> ranges = Collections.synchronizedList(new LinkedList<>());//分段下载的范围
    private long chunkSize;
    /**
     * Set by fail from any thread and rethrown by start after the monitor loop ends.
     */
    private volatile Exception error;
    private ProgressInfo progress = new ProgressInfo();

    public SegmentDownloader(String url, Map<String, String> headers, String partPrefix, String outputPath, long chunkSize) {
        this.url = url;
        this.headers = headers;
        this.partPrefix = partPrefix;
        this.outputPath = outputPath;
        this.chunkSize = chunkSize;
        if (headers == null) {
            this.headers = new HashMap<>();
        }
    }

    private void addBytes(long size) {
        downloaded.addAndGet(size);
    }

    /**
     * With prefix "p", range {0, 100} gives "p0_100" and the open last range {202, -1} gives
     * "p202_". The same range always maps to the same name, which lets start recognise parts left
     * by an earlier run.
     */
    private String partFileName(long start, long end) {
        if (end == -1) {
            return partPrefix + start + "_";
        } else {
            return partPrefix + start + "_" + end;
        }
    }

    /**
     * Synchronized so the count check and the join run once even when several tasks finish
     * together. A failed task is resubmitted unchanged to the same pool, so it retries its whole
     * range from the start.
     */
    private synchronized void onTaskResult(SegmentTask task, boolean success) {
        if (success) {
            finished.add(task);
            if (finished.size() >= ranges.size()) {
                joinParts();
            }
        } else {
            if (executor != null) {
                executor.submit(task);
            }
        }
    }

    private void joinParts() {
        Log.d(logTag, "下载完成开始合并");
        try {
            File outputFile = new File(outputPath);
            // The output is recreated from empty, then parts are appended in ranges order, not in
            // completion order.
            FileReset.delete(outputFile);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                for (long[] range : ranges) {
                    String filePath = partFileName(range[0], range[1]);
                    File file = new File(filePath);
                    // Missing or empty part files are skipped rather than treated as errors.
                    if (!file.exists() || !file.isFile() || file.length() <= 0) {
                        continue;
                    }
                    try (FileInputStream fis = new FileInputStream(file)) {
                        IOUtils.copyLarge(fis, fos);
                        // Each part is deleted right after it is copied into the output.
                        FileReset.delete(file);
                    }
                }
            }
            // Stopping clears running, which ends the monitor loop in start and lets start return.
            stop();
        } catch (Exception e) {
            fail(e);
        }
    }

    public long getDownloadedBytes() {
        return downloaded.get();
    }

    public int getFinishedCount() {
        return finished.size();
    }

    public ProgressInfo getProgress() {
        return progress;
    }

    public int getTaskCount() {
        return ranges.size();
    }

    public void fail(Exception e) {
        if (e != null) {
            e.printStackTrace();
            error = e;
        } else {
            error = new RuntimeException("unknown error");
        }
        stop();
    }

    /**
     * Blocks the calling thread until the download is joined, stopped or failed, because the
     * monitor is invoked with run() and not on a new thread.
     */
    public void start() throws IOException {
        error = null;
        downloaded = new AtomicLong(0);
        finished.clear();
        ranges.clear();
        HttpURLConnection conn = HttpClientUtil.openConnection(url, headers);
        Map<String, List<String>> headerFields = conn.getHeaderFields();

        Log.d(logTag, "响应头: " + com.alibaba.fastjson2.JSON.toJSONString(headerFields, com.alibaba.fastjson2.JSONWriter.Feature.PrettyFormat));
        long filesize = 0;
        for (String k : headerFields.keySet()) {
            // Header names are compared case-insensitively. HttpURLConnection lists the status
            // line under a null key, which isNotEmpty skips.
            if (StringUtils.isNotEmpty(k) && k.toLowerCase().equals("content-length")) {
                filesize = Long.parseLong(headerFields.get(k).get(0));
                break;
            }
        }
        if (filesize <= 0) {
            throw new IOException("fail to read content length");
        }
        // With filesize 250 and chunkSize 100 this yields {0,100}, {101,201}, {202,-1}. Each step
        // starts one past the previous inclusive end, and once end would reach the last byte (249)
        // it becomes -1, so the final request runs to the end of the file.
        long start = 0;
        long end = chunkSize;
        boolean last = false;
        while (true) {
            if (end >= filesize - 1) {
                end = -1;
                last = true;
            }
            ranges.add(new long[]{start, end});

            if (last) {
                break;
            } else {
                start = end + 1;
                end = start + chunkSize;
            }
        }

        // A new pool is made on each start; stop shuts down whichever pool this field holds.
        executor = Executors.newFixedThreadPool(100);
        // set before any part can finish, so a join (which stops) is not undone
        running = true;
        for (long[] range : ranges) {
            String filePath = partFileName(range[0], range[1]);
            // Each task gets its own copy because SegmentTask.run writes its Range header into the
            // map.
            Map<String, String> headers = new HashMap<>();
            headers.putAll(this.headers);
            SegmentTask task = new SegmentTask(this, url, headers, range[0], range[1], filePath);
            File file = new File(filePath);
            // A part file is only created by renaming a fully downloaded temporary file, so its
            // presence means the range needs no download.
            if (file.exists()) {
                finished.add(task);
                Log.d(logTag, "下载任务已完成:" + range[0] + "-" + range[1]);
            } else {
                executor.submit(task);
                Log.d(logTag, "提交下载任务:" + range[0] + "-" + range[1]);
            }
        }
        // every part already on disk: no part will report, so the join starts here
        synchronized (this) {
            if (running && finished.size() >= ranges.size()) {
                joinParts();
            }
        }
        //启动监控任务
        Runnable monitor = new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "监控下载开始");
                long lastSize = 0;
                while (running) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.d(logTag, "监控下载被中断");
                        running = false;
                        break;
                    }
                    // The first nonzero reading only sets the baseline; while nothing has been
                    // downloaded yet, the loop keeps re-sampling.
                    if (lastSize == 0) {
                        lastSize = getDownloadedBytes();
                    } else {
                        long currentSize = getDownloadedBytes();
                        long newSize = currentSize - lastSize;
                        if (newSize > 0) {
                            int finished = getFinishedCount();
                            // Percent counts whole tasks done, using integer division: 3 of 8
                            // gives 37. Speed is the byte growth over the last sleep, roughly
                            // bytes per second.
                            progress.setProgress(finished * 100 / getTaskCount(), finished + " / " + getTaskCount());
                            progress.setSpeed(newSize);
                        }
                        lastSize = currentSize;
                    }
                }
                Log.d(logTag, "监控下载停止");
            }
        };
        monitor.run();

        if (error != null) {
            throw sneakyThrow(error);
        }
    }

    public void stop() {
        running = false;
        ExecutorUtil.shutdown(executor);
    }

    // rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static class SegmentTask implements Runnable {

        private String url;
        private long rangeStart;
        private long rangeEnd;//如果是 -1 表示无限大
        private Map<String, String> headers;
        private String filePath;//存储这个片段的文件路径
        private SegmentDownloader owner;

        public SegmentTask(SegmentDownloader parent, String url, Map<String, String> headers, long rangeStart, long rangeEnd, String filePath) {
            this.owner = parent;
            this.url = url;
            this.headers = headers;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.filePath = filePath;
        }

        private void reportBytes(Long value) {
            owner.addBytes(value);
        }

        @Override
        public void run() {
            // Deleting first drops leftovers from an interrupted attempt at the same range.
            File tmpFile = new File(filePath + "_downloading");
            FileReset.delete(tmpFile);
            // rangeEnd -1 marks the last range, which gets an open header such as "bytes=202-".
            // Otherwise both bounds are inclusive, so {0,100} asks for 101 bytes.
            if (this.rangeEnd > 0) {
                this.headers.put("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            } else {
                this.headers.put("Range", "bytes=" + rangeStart + "-");
            }
            try {
                HttpClientUtil.download(url, headers, tmpFile.getAbsolutePath(), this::reportBytes);
                tmpFile.renameTo(new File(filePath));
                owner.onTaskResult(this, true);
            } catch (IOException e) {
                e.printStackTrace();
                owner.onTaskResult(this, false);
            }
        }
    }

}
