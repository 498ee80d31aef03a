/*
 * Static entry points for download tasks. Each action first records the task's new status in Plan,
 * then sends DownloadService an Intent whose action extra is Start, Stop or Finish, together with
 * the taskId. Pausing stores the Failed status, so resumeAll restarts paused and failed tasks
 * alike, while pauseAll stops only downloading ones. Magnet links are resolved to a torrent file
 * in the background and turned into a DownloadInfo once the user chooses file priorities. Setters
 * write task settings to key-value storage, and one static listener is held for other code to
 * read.
 */
package app.download.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AsyncTaskUtil;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.torrent.TorrentMeta;

import download.DownloadFeatures;

import app.activities.AddDownloadActivity;
import app.activities.TorrentPriorityDialog;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.TorrentInfo;

import app.base.BaseActivity;

public final class DownloadTasks {
    /**
     * The listener is static, so it is shared across the process and stays null until setListener
     * is called.
     */
    private static DownloadFeatures listener;

    /**
     * 创建并开始下载任务
     */
    public static long createAndStart(Activity activity, DownloadInfo downloadInfo){
        // Returning 0 signals that nothing was created, for a null info or an empty URL; otherwise
        // the new plan is started at once and its id returned.
        if (downloadInfo == null || StringUtils.isEmpty(downloadInfo.url)) return 0;
        long id = Plan.addPlan(activity, downloadInfo);
        resume(activity, id);
        return id;
    }

    /**
     * 全部删除
     */
    public static void deleteAll(Context context, boolean alsoDeleteFile){
        for (Plan plan : Plan.getPlanList()){
            delete(context, plan.getId(), alsoDeleteFile);
        }
    }

    /**
     * 删除任务
     * @param context 上下文
     * @param taskId 任务id
     * @param alsoDeleteFile 是否也删除文件
     */
    public static void delete(Context context, long taskId, boolean alsoDeleteFile){
        // 先暂停
        pause(context, taskId);

        // 再删除数据
        Plan plan = Plan.getPlan(taskId);
        // The task has already been asked to stop before its record and files are removed. The
        // target document is deleted only on request and only when a target URI exists, and the
        // cache directory is removed even when no plan is found.
        if (plan != null){
            if (alsoDeleteFile && StringUtils.isNotEmpty(plan.targetUri)){
                Uri uri = Uri.parse(plan.targetUri);
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                if (file.exists()) file.delete();
            }
            Plan.delete(taskId);
        }

        // 再删除缓存文件
        BaseDownloadTask.deleteTaskDir(context, taskId);
    }

    /**
     * 磁力链接获取种子文件
     * @param activity 页面上下文
     * @param magnet 磁力链接
     */
    public static void fetchMagnet(BaseActivity activity, String magnet, Consumer<DownloadInfo> consumer){
        // A saved folder is required up front because it becomes the download's location; without
        // one the user sees a toast and the consumer is never called.
        DocumentFile dir = DownloadDir.getSavedDir(activity);
        if (dir == null) {
            Toast.makeText(activity, "please select location directory to save file", Toast.LENGTH_LONG).show();
            return;
        }

        AsyncTaskUtil.TaskOptions taskOptions = new AsyncTaskUtil.TaskOptions();
        taskOptions.cancelable = true;
        taskOptions.showDialog = true;
        taskOptions.message = "fetch magnet link";
        AsyncTaskUtil.execute(activity, taskOptions, new AsyncTaskUtil.BackgroundTask() {
            @Override
            public Object doInBackground(AsyncTaskUtil.TaskRunner taskRunner) {

                // A fresh session is started for each fetch. The finally block stops it and
                // deletes the temporary file whether the fetch succeeds or throws, and 60 is the
                // timeout passed to fetchMagnet.
                SessionManager sessionManager = new SessionManager();
                // 临时文件
                File tmpFile = activity.getFileStreamPath("tmp.torrent");
                File actualFile;
                try {
                    // 启动会话
                    sessionManager.start();
                    // 获取种子
                    byte[] torrentBytes = sessionManager.fetchMagnet(magnet, 60, tmpFile);
                    // 解析
                    TorrentInfo torrentInfo = TorrentInfo.bdecode(torrentBytes);
                    // 实际文件
                    actualFile = new File(activity.getCacheDir().getAbsolutePath() + "/" + new File(torrentInfo.name()).getName() + ".torrent");
                    // 写入实际文件
                    FileUtils.writeByteArrayToFile(actualFile, torrentBytes);

                    // The cached copy is named after the last path component of the torrent's name
                    // plus .torrent, so a name like a/b becomes b.torrent. The result travels as
                    // Object, either this File or the caught Exception, which onResult tells apart
                    // with instanceof.
                    return actualFile;
                } catch (Exception e) {
                    return e;
                } finally {
                    FileReset.delete(tmpFile);
                    sessionManager.stop();
                }
            }

            @Override
            public void onResult(Object result) {
                // Failures only show a toast with the message; only a File result continues to
                // priority selection.
                if (result instanceof Exception) {
                    Exception e = (Exception) result;
                    e.printStackTrace();
                    Toast.makeText(activity, "get magnet error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } else if (result instanceof File){
                    File file = (File) result;

                    // 选择文件
                    TorrentPriorityDialog.selectPriorities(activity, file.getAbsolutePath(), priorities -> {
                        TorrentMeta torrentMeta = new TorrentMeta();
                        torrentMeta.torrentUri = file.getAbsolutePath();
                        torrentMeta.priorities = priorities;

                        // The torrent path serves as the download URL. extral carries a JSON
                        // object whose type marks it as a torrent and whose data is the serialized
                        // TorrentMeta with the chosen priorities.
                        DownloadInfo downloadInfo = new DownloadInfo(null, file.getAbsolutePath());
                        JSONObject jo = new JSONObject();
                        jo.put("type", Plan.Extral_Type_TorrentId);
                        jo.put("data", JSON.toJSONString(torrentMeta));
                        downloadInfo.extral = jo.toJSONString();
                        // The location is the saved folder read before the background work
                        // started.
                        downloadInfo.location = dir.getUri().toString();

                        consumer.accept(downloadInfo);
                    });
                }
            }
        });
    }

    /**
     * 手动标记完成
     */
    public static void finish(Context context, long taskId) {
        // 修改状态为合并中
        Plan.updateStatus(taskId, Plan.Status_Merging);

        // The status becomes Merging before the service is told to finish, so the task shows as
        // merging while the service completes it.
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Finish");
        intent.putExtra("taskId", taskId);
        context.startService(intent);
    }

    public static DownloadFeatures getListener(){
        return listener;
    }

    /**
     * 打开视频
     * @param context 上下文
     * @param taskId 任务id
     */
    public static void openFile(Context context, long taskId){
        Plan plan = Plan.getPlan(taskId);
        if (plan != null && StringUtils.isNotEmpty(plan.targetUri)){
            Uri uri = Uri.parse(plan.targetUri);
            // Torrent targets are opened by URI alone, other files with a MIME type taken from the
            // plan's file name; nothing happens without a plan and a target URI.
            if (plan.type == Plan.Type_Torrent) {
                DeviceUtils.openUri(context, uri);
            } else {
                String mimeType = FileReset.getMimeType(plan.fileName);
                DeviceUtils.openFile(context, uri, mimeType);
            }
        }
    }

    /**
     * 暂停
     */
    public static void pause(Context context, long taskId){
        // Paused tasks are stored as Failed, which is the status resumeAll looks for. The status
        // is written before the stop request, and failing to reach the service only shows a toast.
        Plan.updateStatus(taskId, Plan.Status_Failed);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Stop");
        intent.putExtra("taskId", taskId);
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "pause failed: " +e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 暂停所有
     */
    public static void pauseAll(Context context){
        List<Plan> planList = Plan.getPlanList();
        for (Plan plan : planList){
            // Tasks in any status other than downloading are left as they are.
            if (StringUtils.equals(plan.status, Plan.Status_Downloading)){
                pause(context, plan.getId());
            }
        }
    }

    /**
     * 打开添加下载页面
     */
    public static void startWithOptions(BaseActivity activity,
                                        DownloadInfo downloadInfo,
                                        boolean enableLocal,
                                        boolean enableParallel,
                                        Consumer<DownloadInfo> callback){
        // 打开页面选择
        AddDownloadActivity.startForResult(activity, downloadInfo, enableLocal, enableParallel, callback);
    }

    public static void setListener(DownloadFeatures listener){
        DownloadTasks.listener = listener;
    }

    /**
     * 设置m3u8直播流自动结束录制
     */
    public static void setM3u8LiveAutoEnd(boolean autoEnd) {
        KeyValueUtil.put("M3U8_Live_AutoEnd", autoEnd);
    }

    /**
     * 设置直播超时时间
     */
    public static void setLiveTimeoutMillis(long millis) {
        // The timeout is stored in milliseconds exactly as given, without any range check.
        KeyValueUtil.put("Live_Timeout_Millis", millis);
    }

    /**
     * 设置种子下载限速 kb/s
     */
    public static void setTorrentDownloadLimitKb(int limit) {
        // Limits are stored as given, in kilobytes per second under their own keys; no range is
        // checked here.
        KeyValueUtil.put("Torrent_DownloadKb_Limit", limit);
    }
    /**
     * 设置种子上传限速 kb/s
     */
    public static void setTorrentUploadLimitKb(int limit) {
        KeyValueUtil.put("Torrent_UploadKb_Limit", limit);
    }

    /**
     * 开始运行下载
     */
    public static void resume(Context context, long id){
        // Downloading status is written before the start request. Unlike pause, this starts the
        // service as a foreground service, and failures only show a toast.
        Plan.updateStatus(id, Plan.Status_Downloading);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("action", "Start");
        intent.putExtra("taskId", id);
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "start failed: " +e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开始所有
     */
    public static void resumeAll(Context context){
        List<Plan> planList = Plan.getPlanList();
        for (Plan plan : planList){
            // Every Failed plan is restarted, which covers tasks stopped by pause as well as those
            // that actually failed.
            if (StringUtils.equals(plan.status, Plan.Status_Failed)){
                resume(context, plan.getId());
            }
        }
    }
}
