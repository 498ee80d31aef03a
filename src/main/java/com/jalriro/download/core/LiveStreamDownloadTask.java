/*
 * Records a live stream by appending its bytes to one file in the task directory, reconnecting for
 * as long as the task runs. When the stream keeps failing after data has arrived, the loop waits
 * and retries, and after the configured timeout it ends the recording with finishTask if the plan
 * allows auto end. produceResult then has ffmpeg copy the recorded streams into video.mp4 without
 * re-encoding and reports success or failure to the consumer. Progress shows only speed and
 * recorded size.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.HttpClientUtil;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.component.DownloadService;

import app.download.ffmpeg.FfmpegMerge;
import app.download.task.DownloadTasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 直播流下载任务(先合并后处理)
 */
public final class LiveStreamDownloadTask extends BaseDownloadTask {
    private static final String TAG = LiveStreamDownloadTask.class.getSimpleName();

    /**
     * Set by prepare to <taskDir>file and opened in append mode, so a resumed recording continues
     * in the same file.
     */
    private File outputFile;

    /**
     * 最后一次已下载字节数
     */
    private volatile long lastLength = 0;

    public LiveStreamDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) throws IOException {
        // Only existence is checked; the content is left to the conversion.
        if (!outputFile.exists()) {
            throw new IOException("file not exists");
        }
        File targetFile = new File(outputFile.getParent() + "/video.mp4");
        // Any earlier output is removed so the conversion starts from a fresh file.
        FileReset.deleteFile(targetFile);
        String template = "-i \"%s\" -c copy \"%s\"";
        String cmd = String.format(Locale.ROOT, template, outputFile.getAbsolutePath(), targetFile.getAbsolutePath());
        // A failed conversion becomes a DownloadResult carrying an IOException, which saveResult
        // rethrows, so the task is marked failed with this message.
        FfmpegMerge.executeMerge(getContext(), Plan.getPlan(getTaskId()), outputFile, cmd, targetFile, (result) -> {
            if (result.success) {
                consumer.accept(new DownloadResult(result.targetFile));
            } else {
                IOException ex;
                if (result.error != null) {
                    ex = new IOException("convert ts failed for " + result.error.getMessage());
                } else {
                    ex = new IOException("convert ts failed see the logs");
                }
                consumer.accept(new DownloadResult(ex));
            }
        });
    }

    @Override
    protected void prepare(Plan plan) {
        outputFile = new File(getTaskDir() + "file");
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // The first call records the length as a baseline; while the file is empty the baseline
        // stays zero and each call only resets it. Speed is the growth since the previous report,
        // e.g. 4 MB then 6 MB gives 2 MB.
        if (lastLength == 0) {
            lastLength = outputFile.length();
            return;
        }
        long currentDownloaded = outputFile.length();
        long increment = currentDownloaded - lastLength;
        lastLength = currentDownloaded;
        //当有新数据时才处理
        if (increment > 0) {
            progressInfo.setSpeed(increment);
        }
    }

    @Override
    protected void download(Plan plan) throws IOException {
        String url = plan.url;
        Log.d(TAG, "ts直播开始");
        long stallStartTime = 0;
        // Each pass opens one connection; a pass ends when running turns false (the break below)
        // or through the exception handling.
        while (isRunning()) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                Map<String, String> headers = plan.getHeader();
                headers.put("Connection", "Keep-Alive");
                URLConnection connection = HttpClientUtil.openConnection(url, headers);
                connection.connect();
                inputStream = connection.getInputStream();

                outputStream = new FileOutputStream(outputFile, true);
                byte[] buffer = new byte[1024 * 1024];
                while (isRunning()) {
                    // The stall clock is reset after each read that brings data, so only
                    // consecutive failures count toward the timeout.
                    int len = inputStream.read(buffer);
                    if (len > 0) {
                        outputStream.write(buffer, 0, len);
                        long fileSize = outputFile.length();
                        // Percent stays 0 because a live stream has no known length; the text
                        // shows the recorded size.
                        this.getProgressInfo().setProgress(0, TextUtil.formatSize(fileSize));
                    } else if (len < 0) {
                        // the server closed the stream: reconnect below
                        throw new IOException("live stream closed");
                    }
                    stallStartTime = 0;
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                //等待
                if (outputFile.exists() && outputFile.length() > 0) {
                    if (stallStartTime <= 0) {
                        stallStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - stallStartTime > DownloadTasks.getListener().loadSettings().liveTimeoutMillis) {
                        //开始转换合并
                        if (Plan.getPlan(getTaskId()).liveAutoEnd != 0) {
                            finishTask();
                            break;
                        }
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        // An interrupted wait ends the recording without finishing or failing the
                        // task.
                        break;
                    }
                    continue;
                }
                throw e;
            } finally {
                FileReset.closeQuietly(inputStream, outputStream);
            }
        }
        Log.d(TAG, "ts直播结束");
    }

    /**
     * Nothing to free here: the loop closes its own streams and exits once running is false.
     */
    @Override
    protected void release() {

    }
}
