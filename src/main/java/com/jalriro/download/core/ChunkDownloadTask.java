/*
 * Downloads an HTTP resource as byte ranges of about 5 MiB, fetched in parallel, each into its own
 * file in the task directory. download asks for the content length, and doStart splits that length
 * into ranges, skips ranges whose file already exists and submits the rest to a fixed thread pool.
 * Each DownloadChunk writes to a temporary name, renames it on success and reports to
 * onChunkResult, which counts completed ranges and calls finishTask once every range is done.
 * produceResult then lists the range files in offset order for the base class to join.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.ExecutorUtil;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.download.component.DownloadService;

import app.download.task.DownloadTasks;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * 分片下载任务(拆成多个分片文件)
 */
public final class ChunkDownloadTask extends BaseDownloadTask {
    private static final String TAG = ChunkDownloadTask.class.getSimpleName();

    /**
     * Inclusive {start, end} pairs in ascending order; end is -1 for the last range, meaning up to
     * the end of the resource.
     */
    private List<long[]> mChunks = Collections.synchronizedList(new LinkedList<>());
    /**
     * Ranges known to be complete in this run; prepare clears it, and its size compared with
     * mChunks decides completion.
     */
    private List<DownloadChunk> mExecutedChunks = Collections.synchronizedList(new LinkedList<>());
    private ExecutorService mExecutorService;

    /**
     * 最后一次已下载字节数
     */
    private volatile long lastDownloaded = 0;

    public ChunkDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Names a range file after its bounds, e.g. {0, 5242880} gives <taskDir>0_5242880 and a final
     * {10485762, -1} gives <taskDir>10485762_; a resumed run recognises finished ranges by these
     * names.
     */
    private String getFileName(long start, long end) {
        if (end == -1) {
            return getTaskDir() + start + "_";
        } else {
            return getTaskDir() + start + "_" + end;
        }
    }

    /**
     * Ranges are inclusive and each spans 5242881 bytes. For a length of 12582912 the ranges are
     * [0,5242880] and [5242881,10485761]; the next end would be 15728642, which is at least
     * 12582911, so the last range becomes [10485762,-1].
     */
    private void doStart(Plan plan, Long length) {
        if (length <= 0) {
            throw new RuntimeException("fail to read content length");
        }
        long oneChunkSize = 5 * 1024 * 1024;
        long start = 0;
        long end = oneChunkSize;
        while (true) {
            boolean isLastRange = false;
            // An end that lands exactly on the last byte also counts as last, so that range is
            // open-ended as well.
            if (end >= length - 1) {
                isLastRange = true;
                end = -1;
            }
            mChunks.add(new long[]{start, end});

            if (isLastRange) {
                break;
            }
            start = end + 1;
            end = end + oneChunkSize + 1;
        }
        // Pool size comes from the config threadNumber; chunks beyond that wait in the queue.
        mExecutorService = Executors.newFixedThreadPool(DownloadTasks.getListener().loadSettings().threadNumber);
        for (long[] chunk : mChunks) {
            String path = getFileName(chunk[0], chunk[1]);
            DownloadChunk downloadChunk = new DownloadChunk(this, plan.url, plan.getHeader(), chunk[0], chunk[1], path);
            if (new File(path).exists()) {
                mExecutedChunks.add(downloadChunk);
                Log.d(TAG, "下载任务已完成:" + chunk[0] + "-" + chunk[1]);
            } else {
                mExecutorService.submit(downloadChunk);
                Log.d(TAG, "提交下载任务:" + chunk[0] + "-" + chunk[1]);
            }
        }
        // every part already on disk: no chunk will report, so the merge starts here
        synchronized (this) {
            if (isRunning() && mExecutedChunks.size() >= mChunks.size()) {
                finishTask();
            }
        }
    }

    static void notifyChunkResult(ChunkDownloadTask task, DownloadChunk chunk, boolean success) {
        task.onChunkResult(chunk, success);
    }

    /**
     * Synchronized so that concurrent chunk threads cannot both miss or both pass the completion
     * check. A failed chunk is resubmitted up to 5 times (as a live segment is); then the task
     * fails.
     */
    private synchronized void onChunkResult(DownloadChunk chunk, boolean success) {
        //若任务下载完成
        if (success) {
            mExecutedChunks.add(chunk);
            //若全部完成则合并下载的文件
            if (mExecutedChunks.size() >= mChunks.size()) {
                finishTask();
            }
        } else if (chunk.retryCount++ < 5) {
            //下载失败重新提交任务
            if (mExecutorService != null) {
                mExecutorService.submit(chunk);
            }
        } else if (isRunning()) {
            handleError(new IOException("fail to download " + chunk.url));
        }
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) {
        // Files are gathered in mChunks order, which is ascending offset, so joining them rebuilds
        // the bytes in order; ranges without a file are left out.
        List<File> chunkFiles = new LinkedList<>();
        for (long[] chunk : mChunks) {
            String path = getFileName(chunk[0], chunk[1]);
            File chunkFile = new File(path);
            if (chunkFile.exists()) {
                chunkFiles.add(chunkFile);
            }
        }
        consumer.accept(new DownloadResult(chunkFiles));
    }

    @Override
    protected void prepare(Plan plan) {
        mExecutedChunks.clear();
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // The first call, and any call while the counter is still zero, only records a baseline.
        // Speed is the byte increase since the previous report; progress is completed ranges over
        // all ranges, e.g. 1 of 3 gives 33 and the text "1 / 3". Without new bytes the earlier
        // values stay.
        if (lastDownloaded == 0) {
            lastDownloaded = getDownloadedBytes();
            return;
        }
        long currentDownloaded = getDownloadedBytes();
        long increment = currentDownloaded - lastDownloaded;
        lastDownloaded = currentDownloaded;
        //当有新数据时才处理
        if (increment > 0) {
            int execCount = mExecutedChunks.size();
            int percent = execCount * 100 / mChunks.size();
            progressInfo.setProgress(percent, execCount + " / " + mChunks.size());
            progressInfo.setSpeed(increment);
        }
    }

    @Override
    protected void download(Plan plan) {
        // The ranges are built only inside the length callback, once the length is known.
        HttpClientUtil.getContentLength(plan.url, plan.getHeader(), contentLen -> ChunkDownloadTask.this.doStart(plan, contentLen));
    }

    @Override
    protected void release() {
        // Also reached through finishTask and handleError, since both call stop.
        ExecutorUtil.shutdown(mExecutorService);
    }

    private static class DownloadChunk implements Runnable {
        private String url;
        private Map<String, String> headers;
        private long start;
        private long end;
        private String path;

        private ChunkDownloadTask owner;
        private int retryCount = 0;

        public DownloadChunk(ChunkDownloadTask owner, String url, Map<String, String> headers, long start, long end, String path) {
            this.owner = owner;
            this.url = url;
            this.headers = headers;
            this.start = start;
            this.end = end;
            this.path = path;
        }

        private void onProgress(Long addBytes) {
            owner.addDownloaded(addBytes);
        }

        @Override
        public void run() {
            //删除上次未完成的临时文件
            File file = new File(path + "_downloading");
            if (file.exists()) {
                file.delete();
            }
            // A positive end gives a closed range header; -1 asks for everything from start
            // onward.
            if (end > 0) {
                headers.put("Range", "bytes=" + start + "-" + end);
            } else {
                headers.put("Range", "bytes=" + start + "-");
            }
            try {
                // onProgress adds each received byte count to the owner's shared counter.
                HttpClientUtil.download(url, headers, file.getAbsolutePath(), this::onProgress);
                //重命名
                file.renameTo(new File(path));
                owner.notifyChunkResult(owner, this, true);
            } catch (IOException e) {
                e.printStackTrace();
                owner.notifyChunkResult(owner, this, false);
            }
        }
    }
}
