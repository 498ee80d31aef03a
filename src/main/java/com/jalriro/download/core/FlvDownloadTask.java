/*
 * Records a live FLV stream by appending everything read from the plan's URL to one file, and
 * afterwards remuxes that file into video.mp4 with FFmpeg. prepare must run first, because it sets
 * the file that download, updateProgress and produceResult all read. After a failure the loop
 * waits three seconds and reconnects. It ends when the task stops running, when an interrupt
 * arrives during the wait, or when failures outlast the live timeout with auto-end enabled.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.component.DownloadService;

import app.download.task.DownloadTasks;
import app.download.ffmpeg.FfmpegMerge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.function.Consumer;

/**
 * flv直播类型下载
 */
public final class FlvDownloadTask extends BaseDownloadTask {

    private static final String TAG = FlvDownloadTask.class.getSimpleName();

    private File file;
    private volatile long lastLength = 0L;

    public FlvDownloadTask(final DownloadService service, final long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceResult(final Consumer<DownloadResult> resultConsumer) throws IOException {
        if (!file.exists()) {
            throw new IOException("file not exists");
        }

        File target = new File(file.getParent() + "/video.mp4");
        FileReset.reset(target);
        // -c copy makes FFmpeg copy the streams into the MP4 container without re-encoding, and
        // both paths are quoted so spaces survive.
        String cmd = "-i \"" + file.getAbsolutePath() + "\" -c copy \"" + target.getAbsolutePath() + "\"";
        FfmpegMerge.executeMerge(getContext(), Plan.getPlan(getTaskId()), file, cmd, target, (mr)->{
            if (mr.success) {
                resultConsumer.accept(new DownloadResult(mr.targetFile));
            } else {
                IOException ioException;
                if (mr.error != null) {
                    ioException = new IOException("convert flv failed for " + mr.error.getMessage());
                } else {
                    ioException = new IOException("convert flv failed see the logs");
                }
                resultConsumer.accept(new DownloadResult(ioException));
            }
        });
    }

    @Override
    protected void prepare(Plan plan) {
        file = new File(getTaskDir() + "file");
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // The first call only records a baseline; later calls report the bytes added since the
        // previous call, so 5000000 then 5400000 gives a speed of 400000, and no growth leaves the
        // speed untouched.
        if (lastLength == 0L) {
            lastLength = file.length();
        } else {
            long now = file.length();
            long speed = now - lastLength;
            lastLength = now;
            if (speed > 0) {
                progressInfo.setSpeed(speed);
            }
        }
    }


    /**
     * 出错后每隔3秒重新请求,持续失败超过设定时间且开启了自动结束时结束下载
     */
    @Override
    protected void download(final Plan plan) throws IOException {
        Log.d(TAG, "flv直播开始");

        long errorStartTime = 0L;

        while (isRunning()) {
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                Map<String, String> header = plan.getHeader();
                header.put("Connection", "Keep-Alive");
                final URLConnection connection = HttpClientUtil.openConnection(plan.url, header);

                connection.connect();
                in = connection.getInputStream();
                // Append mode makes each reconnect continue the same file instead of overwriting
                // earlier data.
                fos = new FileOutputStream(file, true);
                final byte[] buf = new byte[1024 * 1024];

                for (int len; ; ) {
                    //暂停时停止读取
                    if (!isRunning()) {
                        // Leaving the inner loop normally lets finally close the streams, and the
                        // outer while then sees the task has stopped.
                        break;
                    }
                    len = in.read(buf);
                    if (len > 0) {
                        fos.write(buf, 0, len);
                        long done = file.length();
                        // A live stream has no known total, so the percentage stays 0 and only the
                        // size written is shown.
                        getProgressInfo().setProgress(0, TextUtil.formatSize(done));
                    } else if (len < 0) {
                        // the server closed the stream: reconnect below
                        throw new IOException("live stream closed");
                    }
                    // A pass without an exception clears the failure timer, so only an unbroken
                    // run of failures counts toward the timeout.
                    errorStartTime = 0L;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure after some data exists is retried; one before any data is rethrown, so
                // a stream that never starts ends as an error.
                if (file.exists() && file.length() > 0) {
                    // The first failure only starts the timer and later ones check it: with a
                    // 60000 ms timeout and 3 s waits, retries go on until more than 60 s have
                    // passed, then the task finishes if liveAutoEnd is not 0.
                    if (errorStartTime <= 0) {
                        errorStartTime = System.currentTimeMillis();
                    } else {
                        long now = System.currentTimeMillis();
                        long dur = now - errorStartTime;
                        if (dur > DownloadTasks.getListener().loadSettings().liveTimeoutMillis && Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                            finishTask();
                            break;
                        }
                    }
                } else {
                    throw e;
                }
                try {
                    //休眠一会再重新请求
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException ignore) {
                    break;
                }
            } finally {
                FileReset.close(in, fos);
            }
        }

        Log.d(TAG, "flv直播下载结束");
    }

    @Override
    protected void release() {

    }
}
