/*
 * Drives one download task through a fixed life cycle that subclasses fill in through five hooks.
 * resume reloads the stored plan, calls prepare and then runs download on a new thread. A subclass
 * calls finishTask when its data is complete, which reports progress once, runs produceResult on
 * another thread and stops the task. The consumer given to produceResult is saveResult, which
 * copies a single file, a directory tree or the joined chunk files into the storage tree named in
 * the plan, marks the plan finished and deletes the working directory. Exceptions on these threads
 * end in handleError, which marks the plan failed.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.StorageUtil;
import com.jalriro.download.component.DownloadNotificationReceiver;
import com.jalriro.download.component.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentException;

public abstract class BaseDownloadTask {
    private static final String TAG = BaseDownloadTask.class.getSimpleName();
    /**
     * 任务数据
     */
    public Plan plan;
    /**
     * 任务ID
     */
    private long taskId;

    /**
     * 下载目录
     */
    private String taskDir;
    /**
     * 任务信息
     */
    private ProgressInfo progressInfo = new ProgressInfo();
    /**
     * 下载服务
     */
    protected DownloadService service;

    /**
     * 运行标记
     */
    private volatile boolean running = false;
    /**
     * 当前已下载的字节数
     */
    private AtomicLong downloadedBytes = new AtomicLong(0);

    protected BaseDownloadTask(DownloadService service, long taskId) {
        this.service = service;
        this.taskId = taskId;
        // Needs service to be assigned first, because getContext reads it.
        this.taskDir = createTaskDir(getContext(), taskId);
    }

    /**
     * Runs on the thread started by finishTask; whatever it passes to the consumer goes to
     * saveResult, and anything it throws goes to handleError.
     */
    protected abstract void produceResult(Consumer<DownloadResult> consumer) throws IOException, DocumentException;

    protected abstract void prepare(Plan plan);

    protected abstract void updateProgress(ProgressInfo progressInfo);

    /**
     * Runs on the thread started by resume; an exception thrown here marks the task failed through
     * runDownload.
     */
    protected abstract void download(Plan plan) throws IOException, InterruptedException;
    protected abstract void release();

    /**
     * The path is recomputed with createTaskDir, which recreates the directory if it is missing,
     * and then the directory is deleted recursively.
     */
    public static void deleteTaskDir(Context context, long taskId) {
        File dir = new File(createTaskDir(context, taskId));
        if (dir.exists() && dir.isDirectory()) {
            FileReset.deleteDir(dir);
        }
    }

    /**
     * Returns <Downloads storage dir>/.tasks/<taskId>/ with a trailing slash, so callers append
     * names directly, e.g. task 42 gives .../.tasks/42/ and range files such as
     * .../.tasks/42/0_5242880.
     */
    public static String createTaskDir(Context context, long taskId) {
        File dir = StorageUtil.getStorageDir(context, Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir.getAbsolutePath() + "/.tasks/" + taskId + "/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/";
    }

    private void runTask() {
        try {
            produceResult(this::saveResult);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * A null result is ignored and leaves the status unchanged; a result carrying an error is
     * rethrown so that handleError records it. If both file and chunkFiles are set, both branches
     * run and outputFile ends up as the one written last.
     */
    private void saveResult(DownloadResult downloadResult) {
        Log.d(TAG, "下载处理完成，开始另存为");
        if (downloadResult == null) {
            return;
        }
        try {
            if (downloadResult.error != null) {
                throw downloadResult.error;
            }
            Plan plan = Plan.getPlan(getTaskId());
            DocumentFile outputFile = null;
            if (downloadResult.file != null) {
                if (downloadResult.file.isFile()) {
                    // A regular file is copied into a new document named plan.fileName inside the
                    // tree at plan.locationUri, typed by the MIME type of that name.
                    outputFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri))
                            .createFile(FileReset.getMimeType(plan.fileName), plan.fileName);
                    if (outputFile == null) {
                        throw new IOException("fail to create file");
                    }
                    FileReset.copyFileToUri(getContext(), downloadResult.file, outputFile.getUri(), null);
                } else {
                    // A directory result becomes a folder named after the plan's file name with
                    // ".torrent" removed, e.g. movie.torrent gives movie; the children are copied
                    // into it, not the directory itself.
                    String relativePath = plan.fileName.replace(".torrent", "");
                    outputFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri))
                            .createDirectory(relativePath);
                    for (File file : downloadResult.file.listFiles()) {
                        copyFileTree(getContext(), outputFile, file);
                    }
                }
            }
            if (downloadResult.chunkFiles != null) {
                // Chunks are appended to a single stream in list order, so the list has to be
                // sorted by byte offset; each chunk is deleted as soon as it has been copied.
                Plan.updateStatus(getTaskId(), Plan.Status_Merging);
                outputFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(plan.locationUri))
                        .createFile(FileReset.getMimeType(plan.fileName), plan.fileName);
                //遍历切片文件进行合并
                try (OutputStream os = getContext().getContentResolver().openOutputStream(outputFile.getUri())) {
                    for (File chunkFile : downloadResult.chunkFiles) {
                        //如果文件块存在则进行写入
                        if (chunkFile.exists() && chunkFile.isFile() && chunkFile.length() > 0) {
                            try (InputStream is = new FileInputStream(chunkFile)) {
                                IOUtils.copyLarge(is, os);
                            }
                            chunkFile.delete();
                        }
                    }
                }
            }
            Log.d(TAG, "下载文件保存完成");
            //更新状态完成
            Plan.updateTarget(getTaskId(), outputFile);
            Plan.updateStatus(taskId, Plan.Status_Finish);

            // The plan is read again after the target and status are written, so the notification
            // sees the finished plan.
            DownloadNotificationReceiver.showCompleteNotification(service, Plan.getPlan(taskId));
            // The working directory is removed only after a successful save; on failure it stays,
            // so a later resume can reuse the parts already on disk.
            BaseDownloadTask.deleteTaskDir(getContext(), taskId);
            //关闭任务
            this.service.onTaskEnd(taskId, false);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void runDownload(Plan plan) {
        try {
            this.download(plan);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Writes a remark, then marks the plan failed, stops and ends the task. A
     * FileNotFoundException gets a fixed remark, and a null or empty message leaves the earlier
     * remark as it was.
     */
    protected void handleError(Exception e) {
        if (e != null) {
            e.printStackTrace();
            if (e instanceof FileNotFoundException) {
                Plan.updateRemark(getTaskId(), "file not found 404");
            } else {
                String message = e.getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    Plan.updateRemark(getTaskId(), message);
                }
            }
        }
        Plan.updateStatus(taskId, Plan.Status_Failed);
        stop();
        service.onTaskEnd(taskId, false);
    }

    /**
     * 递归复制目录树
     *
     * @param context   上下文
     * @param targetDir 目标父目录 DocumentFile
     * @param inputFile 源文件或目录
     */
    private void copyFileTree(Context context, DocumentFile targetDir, File inputFile) throws IOException {
        // Recursion ends at files; if listFiles returns null, the new folder stays empty.
        if (inputFile.isFile()) {
            // 源是文件：在目标目录下创建同名文件
            DocumentFile newFile = targetDir.createFile(FileReset.getMimeType(inputFile.getName()), inputFile.getName());
            if (newFile == null) {
                throw new IOException("fail to create file");
            }
            FileReset.copyFileToUri(context, inputFile, newFile.getUri(), null);
        } else {
            // 源是目录：在目标目录下创建同名子目录
            DocumentFile newSubDir = targetDir.createDirectory(inputFile.getName());
            // 遍历源目录下的所有子项
            File[] childFiles = inputFile.listFiles();
            if (childFiles != null) {
                for (File childInput : childFiles) {
                    // 递归复制，将创建的子目录作为新的目标目录
                    copyFileTree(context, newSubDir, childInput);
                }
            }
        }
    }

    /**
     * Chunk threads call this concurrently, hence the atomic counter; resume replaces the counter,
     * so totals count the current run only.
     */
    public void addDownloaded(long addBytes) {
        downloadedBytes.addAndGet(addBytes);
    }

    public Context getContext() {
        return service.getApplicationContext();
    }

    public String getTaskDir() {
        return taskDir;
    }

    public long getDownloadedBytes() {
        return this.downloadedBytes.get();
    }

    public long getTaskId() {
        return taskId;
    }

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * May be called from a download thread. The result is produced on a new thread and stop runs
     * right after that thread starts, so running is false and release has been called while
     * produceResult may still be working.
     */
    public void finishTask() {
        this.reportProgress();
        (new Thread(BaseDownloadTask.this::runTask)).start();
        this.stop();
    }

    /**
     * 执行下载
     */
    public void resume() {
        // Does nothing if the plan no longer exists. Progress shown so far is restored from the
        // plan, while the byte counter starts again at zero.
        Plan plan = Plan.getPlan(getTaskId());
        if (plan == null) {
            return;
        }
        progressInfo.setProgress(plan.progress, plan.progressText);
        downloadedBytes = new AtomicLong(0);
        // Set before prepare and the thread start, because download loops exit as soon as
        // isRunning turns false.
        running = true;
        this.prepare(plan);
        (new Thread(() -> BaseDownloadTask.this.runDownload(plan))).start();
    }

    /**
     * 终止任务
     */
    public void stop() {
        // The flag is cleared first so loops that poll isRunning exit; an exception from release
        // is only logged and does not stop the caller.
        this.running = false;
        try {
            this.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新任务进度
     */
    public void reportProgress() {
        Log.d(TAG, "进度: " + JSON.toJSONString(progressInfo));
        // The subclass refreshes progressInfo first; only then are the values stored in the plan
        // and the service told to refresh its display.
        this.updateProgress(progressInfo);
        Plan.updateProgress(this.getTaskId()
                , progressInfo.getSpeed()
                , progressInfo.getProgress()
                , progressInfo.getProgressText()
        );
        service.notifyProgressChanged();
    }
}
