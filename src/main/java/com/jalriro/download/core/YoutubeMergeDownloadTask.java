/*
 * Downloads an audio stream and, when present, a separate video stream in 512 KiB segments, then
 * combines them with ffmpeg. download runs the audio SegmentDownloader and then the video one, one
 * after the other on the download thread, and calls finishTask when both return while the task is
 * still running. produceResult muxes video and audio into one file without re-encoding or, when no
 * video was downloaded, converts the audio alone to MP3, and passes the result on. Progress is
 * finished segments over all segments of both downloaders.
 */
package com.jalriro.download.core;

import android.util.Log;

import com.arthenica.ffmpegkit.ReturnCode;
import com.jalriro.common.util.FileReset;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.yt.YtResolutionInfo;

import app.download.SegmentDownloader;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * 音视频分段下载后合并的任务
 */
public final class YoutubeMergeDownloadTask extends BaseDownloadTask {
    private static final String TAG = YoutubeMergeDownloadTask.class.getSimpleName();

    /**
     * 524288 bytes per segment, used by both downloaders.
     */
    private final long chunkSize = 512 * 1024;
    private File videoFile;
    private File audioFile;
    private YtResolutionInfo resolutionInfo;

    /**
     * volatile because updateProgress reads them on the reporting thread while download and
     * release assign them.
     */
    private volatile SegmentDownloader videoTask;
    private volatile SegmentDownloader audioTask;

    public YoutubeMergeDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) throws IOException {
        //开始合并
        Plan.updateStatus(getTaskId(), Plan.Status_Merging);
        File outputFile;
        // The branch is chosen by the video file's content, not by videoUrl: a non-empty video.mp4
        // means video plus audio.
        if (videoFile.exists() && videoFile.length() > 0) {
            outputFile = new File(getTaskDir() + "video_full.mp4");
            FileReset.deleteFile(outputFile);

            StringBuilder command = new StringBuilder();
            command.append("-i ");
            command.append(videoFile.getAbsolutePath());
            command.append(" -i ");
            command.append(audioFile.getAbsolutePath());
            command.append(" -c copy ");
            command.append(outputFile.getAbsolutePath());
            Log.d(TAG, "执行cmd: " + command.toString());
            // A failed command throws before the deletes below, so the downloaded inputs stay in
            // the task directory.
            if (!ReturnCode.isSuccess(CommandRunner.execute(command.toString()).getReturnCode())) {
                throw new IOException("merge audio and video failed see the logs");
            }
            //删除临时文件
            FileReset.deleteFile(audioFile);
            FileReset.deleteFile(videoFile);
        } else {
            outputFile = new File(getTaskDir() + "audio_full.mp3");
            FileReset.deleteFile(outputFile);

            StringBuilder command = new StringBuilder();
            command.append(" -i ");
            command.append(audioFile.getAbsolutePath());
            //-ab 320k：设置输出码率为 320kbps
            if (resolutionInfo.boostAudio) {
                command.append(" -ab 320k");
            }

            command.append(" ");
            command.append(outputFile.getAbsolutePath());
            Log.d(TAG, "执行cmd: " + command.toString());
            if (!ReturnCode.isSuccess(CommandRunner.execute(command.toString()).getReturnCode())) {
                throw new IOException("convert audio failed see the logs");
            }
            //删除临时文件
            FileReset.deleteFile(audioFile);
        }

        consumer.accept(new DownloadResult(outputFile));
    }

    @Override
    protected void prepare(Plan plan) {
        resolutionInfo = plan.getExtralYtResolutionInfo();
        audioFile = new File(getTaskDir() + "audio.mp4");
        videoFile = new File(getTaskDir() + "video.mp4");
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        int totalCount = 0;
        int completedCount = 0;
        if (audioTask != null) {
            totalCount += audioTask.getTaskCount();
            completedCount += audioTask.getFinishedCount();

            // When both downloaders exist, the video speed set below overwrites this one.
            progressInfo.setSpeed(audioTask.getProgress().getSpeed());
        }
        if (videoTask != null) {
            totalCount += videoTask.getTaskCount();
            completedCount += videoTask.getFinishedCount();

            progressInfo.setSpeed(videoTask.getProgress().getSpeed());
        }
        // The text reads e.g. "12/40" when 12 of 40 segments are done; percent is left at 0.
        progressInfo.setProgress(0, completedCount + "/" + totalCount);
    }

    @Override
    protected void download(Plan plan) throws IOException {
        // Earlier outputs are deleted so each run writes fresh files.
        FileReset.deleteFile(audioFile);
        FileReset.deleteFile(videoFile);
        //开始下载音频
        audioTask = new SegmentDownloader(resolutionInfo.audioUrl, null, getTaskDir() + "audio"
                , audioFile.getAbsolutePath(), chunkSize);
        audioTask.start();
        // paused: start returns once stopped, and the parts stay for the next resume
        if (!isRunning()) {
            return;
        }

        // A null or empty videoUrl means audio only, which produceResult detects through the
        // missing video file.
        if (StringUtils.isNotEmpty(resolutionInfo.videoUrl)) {
            //开始下载视频
            videoTask = new SegmentDownloader(resolutionInfo.videoUrl, null, getTaskDir() + "video"
                    , videoFile.getAbsolutePath(), chunkSize);
            videoTask.start();
            if (!isRunning()) {
                return;
            }
        }

        // Called as soon as start() returns. finishTask also calls stop(), which releases both
        // downloaders.
        finishTask();
    }

    @Override
    protected void release() {
        // Stopping makes a blocked start return; clearing the fields makes later progress reports
        // skip these downloaders.
        if (audioTask != null) {
            audioTask.stop();
            audioTask = null;
        }
        if (videoTask != null) {
            videoTask.stop();
            videoTask = null;
        }
    }
}
