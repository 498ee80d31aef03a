/*
 * Downloads a torrent through TorrentManager into the task directory and finishes when the torrent
 * reports completion. prepare reads the torrent metadata from the plan. download either resumes
 * the torrent already known by its hash or adds it from the .torrent file kept in the task
 * directory, then saves the new hash back into the plan. Completion is detected inside
 * updateProgress, which runs on every progress report, and produceResult hands the whole task
 * directory to the base class for copying.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.jalriro.common.util.FileReset;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.torrent.TorrentManager;
import com.jalriro.download.torrent.TorrentMeta;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.libtorrent4j.Priority;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;

public final class TorrentDownloadTask extends BaseDownloadTask {
    private static final String TAG = TorrentDownloadTask.class.getSimpleName();

    private TorrentMeta torrentMeta;

    public TorrentDownloadTask(DownloadService service, long taskId) {
        super(service, taskId);
    }

    /**
     * Copies a content URI to <parent><toName>; parent has to end with a separator, as task
     * directories do, and I/O failures surface as unchecked exceptions.
     */
    public static void copyUriToFile(Context context, String parent, Uri sourceUri, String toName) {
        File targetFile = new File(parent + toName);
        try {
            FileReset.copyUriToFile(context, sourceUri, targetFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void produceResult(Consumer<DownloadResult> consumer) {
        consumer.accept(new DownloadResult(new File(getTaskDir())));
    }

    @Override
    protected void prepare(Plan plan) {
        torrentMeta = plan.getExtralTorrentMeta();
    }

    @Override
    protected void updateProgress(ProgressInfo progressInfo) {
        // A null status leaves the progress values unchanged.
        TorrentStatus status = TorrentManager.getStatus(torrentMeta.hashDex);
        if (status != null) {
            Log.d(TAG, "--- 任务详情 ---");
            Log.d(TAG, "状态: " + status.state());
            Log.d(TAG, "进度: " + status.progress() * 100 + "%");
            Log.d(TAG, "连接数: " + status.numConnections() + " (Peers: " + status.numPeers() + ")");
            Log.d(TAG, "下载速度: " + status.downloadPayloadRate() / 1024 + " KB/s");
            Log.d(TAG, "底层错误码: " + status.errorCode().getMessage());
            Log.d(TAG, "当前连接数 (Connections): " + status.numConnections());
            Log.d(TAG, "种子可见数 (Peers in swarm): " + status.listPeers());
            // progress() is a fraction, so 0.456 becomes 45 after truncation.
            int progress = (int) (status.progress() * 100);
            progressInfo.setProgress(progress, progress + "%");
            progressInfo.setSpeed(status.downloadRate());
            // isRunning guards against finishing twice: stop clears the flag before finishTask, so
            // later polls skip this branch.
            if (isRunning() && status.isFinished()) {
                // finishTask calls reportProgress, which re-enters this method with running
                // already false.
                this.stop();
                Log.d(TAG, "任务已结束=" + status);
                finishTask();
            }
        }
    }

    @Override
    protected void download(Plan plan) {
        // Without metadata the task only stops, with no status change or error.
        if (torrentMeta == null) {
            this.stop();
            return;
        }

        // Any exception from resume is ignored and the torrent is added from its file instead.
        try {
            TorrentManager.resume(torrentMeta.hashDex);
            return;
        } catch (Exception e) {
        }

        File torrentFile = new File(getTaskDir() + plan.fileName);
        TorrentInfo torrentInfo = TorrentManager.loadTorrentInfo(getContext(), torrentFile.getAbsolutePath());
        // One priority per file, in the same order as the stored values.
        Priority[] priorities = new Priority[torrentMeta.priorities.length];
        for (int i = 0; i < torrentMeta.priorities.length; i++) {
            priorities[i] = Priority.valueOf(torrentMeta.priorities[i]);
        }
        // The data goes into the task directory; the returned hash is used by later resume, pause
        // and status calls, so it is stored in the plan.
        torrentMeta.hashDex = TorrentManager.addTorrent(torrentInfo, new File(getTaskDir()), priorities);

        plan.setExtralTorrentMeta(torrentMeta);
        Plan.updateExtral(getTaskId(), plan.extral);
        Log.d(TAG, "添加任务=" + JSON.toJSONString(torrentMeta, JSONWriter.Feature.PrettyFormat));
    }

    @Override
    protected void release() {
        // Pauses rather than removes the torrent, so a later resume can continue.
        TorrentManager.pause(torrentMeta.hashDex);
    }
}
