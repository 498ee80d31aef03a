/*
 * Downloads a YouTube audio stream and an optional video stream into the task directory and turns
 * them into one file. Audio alone is converted to MP3 with FFmpeg, while audio plus video are
 * muxed into MP4 without re-encoding. start() runs downloadAndMerge on one thread and
 * monitorProgress on another. The two threads share the downloader fields, which the download
 * thread sets and stop() clears. The result is copied to the target folder and recorded in the
 * plan before onFinish.
 */
package com.jalriro.download.core;

import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.yt.YtDownloader;
import com.jalriro.download.yt.YtResolutionInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import util.BookmarkFileIo;

/**
 * Youtube下载任务
 * 分别下载音频流和视频流，再用FFmpeg合并，最后复制到目标路径
 */
public final class YtDownloadTask extends DownloadTask {

    private static final String TAG = YtDownloadTask.class.getSimpleName();

    /**
     * 分块下载大小 512K
     */
    private long chunkSize = 512 * 1024L;

    /**
     * Volatile because the download thread assigns it, stop() nulls it and the monitor thread
     * reads it.
     */
    private volatile YtDownloader audioDownloader;

    private volatile YtDownloader videoDownloader;

    private ProgressInfo progressInfo;

    private volatile boolean monitoring;

    public YtDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
        this.progressInfo = new ProgressInfo();
        this.monitoring = false;
        this.taskDir = DownloadTask.getTaskDir(getService(), taskId);
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    @Override
    public synchronized void start() {
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }
        new Thread(() -> this.downloadAndMerge(plan)).start();
        this.monitoring = true;

        Thread thread = new Thread(() -> this.monitorProgress());
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        Log.d(TAG, "监控下载开始");
    }

    @Override
    public synchronized void stop() {
        this.monitoring = false;
        if (audioDownloader != null) {
            audioDownloader.stop();
            audioDownloader = null;
        }

        if (videoDownloader != null) {
            videoDownloader.stop();
            videoDownloader = null;
        }
    }

    /**
     * Audio is fetched first and video only afterwards. The merge relies on each download() having
     * completed its file by the time it returns. Any failure, including a non-zero FFmpeg code,
     * goes to onError.
     */
    private void downloadAndMerge(Plan plan) {
        try {
            YtResolutionInfo ytResolutionInfo = plan.getExtralYtResolutionInfo();

            // 下载音频流
            File tempAudioFile = new File(taskDir + "audio.mp4");
            BookmarkFileIo.prepareFile(tempAudioFile);
            // Chunk size 512 * 1024 = 524,288 bytes.
            // Started through the new object, not the field, which stop() may null meanwhile.
            (audioDownloader = new YtDownloader(ytResolutionInfo.audioUrl, null, taskDir + "audio", tempAudioFile.getAbsolutePath(), chunkSize)).download();

            // 可能有视频流
            File tempVideoFile = null;
            if (StringUtils.isNotEmpty(ytResolutionInfo.videoUrl)) {
                // 下载视频流
                tempVideoFile = new File(taskDir + "video.mp4");
                BookmarkFileIo.prepareFile(tempVideoFile);
                (videoDownloader = new YtDownloader(ytResolutionInfo.videoUrl, null, taskDir + "video", tempVideoFile.getAbsolutePath(), chunkSize)).download();
            }

            // 停止监控 & 下载器
            stop();
            Plan.updateStatus(getTaskId(), Plan.Status_Merging);

            File mergeTargetFile = null;
            if (tempVideoFile == null) {
                // 纯音频
                mergeTargetFile = new File(taskDir + "audio_full.mp3");
                BookmarkFileIo.prepareFile(mergeTargetFile);
                StringBuilder command = new StringBuilder();
                // Example command: " -i <dir>audio.mp4 -ab 320k <dir>audio_full.mp3". FFmpeg picks
                // MP3 from the output extension, and -ab 320k sets a 320 kbit/s audio bitrate.
                command.append(" -i ");
                command.append(tempAudioFile.getAbsolutePath());
                if (ytResolutionInfo.boostAudio) {
                    command.append(" -ab 320k");
                }
                command.append(" ").append(mergeTargetFile.getAbsolutePath());
                Log.d(TAG, "执行cmd: " + command.toString());
                // execute returns 0 on success; any other code aborts before the copy to the
                // target.
                if (FFmpeg.execute(command.toString()) != 0) {
                    throw new IOException("convert audio failed see the logs");
                }
                BookmarkFileIo.prepareFile(tempAudioFile);
            } else {
                // 合并音频视频
                mergeTargetFile = new File(taskDir + "video_full.mp4");
                BookmarkFileIo.prepareFile(mergeTargetFile);
                StringBuilder command = new StringBuilder();
                command.append("-i ").append(tempVideoFile.getAbsolutePath());
                command.append(" -i ").append(tempAudioFile.getAbsolutePath());
                // -c copy puts both input streams into the MP4 container without re-encoding them.
                command.append(" -c copy ").append(mergeTargetFile.getAbsolutePath());
                Log.d(TAG, "执行cmd: " + command.toString());
                if (FFmpeg.execute(command.toString()) != 0) {
                    throw new IOException("merge audio and video failed see the logs");
                }
                BookmarkFileIo.prepareFile(tempAudioFile);
                BookmarkFileIo.prepareFile(tempVideoFile);
            }
            // 复制到目标文件夹
            DocumentFile target = createDocumentFile(getService(), plan, mergeTargetFile);
            // 保存目标文件信息
            Plan.updateTarget(getTaskId(), target);
            onFinish();
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Every 1.5 seconds, sums the chunk counts of whichever downloaders are set and publishes them
     * as text with progress 0. For example, audio at 10 of 40 and video at 30 of 200 give
     * "40/240". When both exist, the video downloader's speed overwrites the audio's.
     */
    private void monitorProgress() {
        while (this.monitoring) {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                Log.d(TAG, "监控下载被中断");
                this.monitoring = false;
                break;
            }
            int total = 0, finished = 0;
            if (audioDownloader != null) {
                total += audioDownloader.getTotalCount();
                finished += audioDownloader.getFinishedCount();
                this.progressInfo.setSpeed(audioDownloader.getProgressInfo().getSpeed());
            }

            if (videoDownloader != null) {
                total += videoDownloader.getTotalCount();
                finished += videoDownloader.getFinishedCount();
                this.progressInfo.setSpeed(videoDownloader.getProgressInfo().getSpeed());
            }

            this.progressInfo.setProgress(0, finished + "/" + total);
            notifyProgress();
        }
        Log.d(TAG, "监控下载停止");
    }
}
