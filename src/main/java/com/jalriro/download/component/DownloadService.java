/*
 * Runs downloads as an Android service driven by start intents. Each intent carries an action
 * (Start, Stop or Finish) and a task id, and the service keeps one running task per id in a
 * concurrent map. Starting a task loads its stored Plan and builds the task class that matches the
 * plan's type. Other code reports on a task through public methods such as onTaskEnd, restartTask
 * and notifyProgressChanged. A single-thread ticker polls every task's progress each second, and
 * changes to the task set refresh the shared foreground notice. The service stops itself once the
 * map is empty, and destroying it stops all tasks and ends the process.
 */
package com.jalriro.download.component;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jalriro.download.core.MpdDownloadTask;
import com.jalriro.download.core.ChunkDownloadTask;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.LiveStreamDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.YoutubeMergeDownloadTask;
import com.jalriro.download.core.UrlDownloadTask;
import com.jalriro.download.core.FlvDownloadTask;
import com.jalriro.download.core.M3u8DownloadTask;
import com.jalriro.download.core.MpdLiveTask;
import com.jalriro.download.core.TorrentDownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public final class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Running tasks, keyed by task id. The map is concurrent because the ticker thread reads it
     * outside the service's lock.
     */
    private final Map<Long, BaseDownloadTask> tasks = new ConcurrentHashMap<>();

    /**
     * Asks every running task for its progress once a second; the byte counts per tick are the
     * speeds shown.
     */
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
        // The first poll comes one second after creation, then one every second for the life of
        // the service.
        ticker.scheduleAtFixedRate(this::reportProgress, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");
        // The ticker is shut down first, so no progress poll runs while the tasks are being torn
        // down.
        ticker.shutdownNow();
        stopForeground(true);
        DownloadNotificationReceiver.cancelForegroundNotification(this);
        // stopTask removes entries while this loop iterates the key set. A ConcurrentHashMap
        // allows that: its iterators do not throw on concurrent change.
        for (Long taskId : tasks.keySet()) {
            stopTask(taskId);
        }
        tasks.clear();
        // Ends the whole process, not just the service.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        // A missing taskId extra reads as 0.
        long taskId = intent.getLongExtra("taskId", 0L);
        if (StringUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            switch (action) {
                case "Start":
                    startTask(taskId);
                    break;
                case "Stop":
                    stopTask(taskId);
                    break;
                case "Finish":
                    completeTask(taskId);
                    break;
                default:
                    stopSelf();
                    return START_NOT_STICKY;
            }
        } catch (Exception ex) {
            // Any exception from the action marks that task's plan failed, with the reason as its
            // remark, and then stops the service.
            ex.printStackTrace();
            markFailed(taskId, ex);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private synchronized void startTask(long taskId) {
        BaseDownloadTask task = tasks.get(taskId);
        // already running, or no such plan: the service stops only when no other task runs
        if (task != null) {
            if (tasks.isEmpty()) {
                stopSelf();
            }
            return;
        }
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            if (tasks.isEmpty()) {
                stopSelf();
            }
            return;
        }
        // Unknown plan types fall to the default and run as plain URL downloads.
        switch (plan.type) {
            case Plan.Type_Common:
            default:
                task = new UrlDownloadTask(this, plan.getId());
                break;
            case Plan.Type_M3U8:
                task = new M3u8DownloadTask(this, plan.getId());
                break;
            case Plan.Type_M3U8_Live:
                task = new M3U8LiveTask(this, plan.getId());
                break;
            case Plan.Type_Parallel:
                task = new ChunkDownloadTask(this, plan.getId());
                break;
            case Plan.Type_Mpd:
                task = new MpdDownloadTask(this, plan.getId());
                break;
            case Plan.Type_Mpd_Live:
                task = new MpdLiveTask(this, plan.getId());
                break;
            case Plan.Type_Flv_Live:
                task = new FlvDownloadTask(this, plan.getId());
                break;
            case Plan.Type_Ts_Live:
                task = new LiveStreamDownloadTask(this, plan.getId());
                break;
            case Plan.Type_Yt:
                task = new YoutubeMergeDownloadTask(this, plan.getId());
                break;
            case Plan.Type_Torrent:
                task = new TorrentDownloadTask(this, plan.getId());
                break;
        }
        // The plan is attached and the task registered before resume() and before the notification,
        // which reads plan.type and plan.fileName.
        task.plan = plan;
        tasks.put(taskId, task);
        Log.d(TAG, "创建任务" + task + ", taskId=" + task.getTaskId());
        task.resume();
        updateNotification();
    }

    /**
     * Finish drops the task from the map. A task id that is not running instead marks its plan
     * failed and shows a toast. This path neither refreshes the notice nor stops the service when
     * the map empties.
     */
    private synchronized void completeTask(long taskId) {
        BaseDownloadTask task = tasks.remove(taskId);
        if (task == null) {
            Plan.updateStatus(taskId, Plan.Status_Failed);
            Toast.makeText(this, "task not running, run the task first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only live-stream tasks are finished (finishTask ends the recording and saves it); any
        // other task is just dropped from the map.
        if (task instanceof M3U8LiveTask || task instanceof MpdLiveTask
                || task instanceof FlvDownloadTask || task instanceof LiveStreamDownloadTask) {
            task.finishTask();
        }
    }

    /**
     * Stops the running task, if there is one, then drops it through removeTask, which may stop
     * the service. When no stored plan remains for the id, the task's directory is deleted as
     * well.
     */
    private synchronized void stopTask(long taskId) {
        BaseDownloadTask task = tasks.get(taskId);
        if (task != null) {
            task.stop();
        }
        removeTask(taskId, false);
        Plan plan = Plan.getPlan(taskId);
        if (plan == null) {
            BaseDownloadTask.deleteTaskDir(this, taskId);
        }
    }

    /**
     * With restart false, the last task to leave stops the service; otherwise the notice is
     * redrawn for the tasks still running. startTask is reached while this method's lock is held,
     * which works because Java monitors are reentrant.
     */
    public synchronized void removeTask(long taskId, boolean restart) {
        tasks.remove(taskId);
        // restart starts the task again as a new instance built from the stored plan; the entry was
        // just removed, so startTask's duplicate check passes.
        if (restart) {
            startTask(taskId);
        } else if (tasks.isEmpty()) {
            Log.d(TAG, "停止下载服务");
            stopSelf();
        } else {
            updateNotification();
            Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
        }
    }

    /** A task has ended (restart: start it again from its plan). */
    public void onTaskEnd(long taskId, boolean restart) {
        removeTask(taskId, restart);
    }

    /** A task has changed its plan's type: restarted as the task of the new type. */
    public void restartTask(long taskId, boolean restart) {
        removeTask(taskId, restart);
    }

    public synchronized void updateNotification() {
        // Passes the live values view; showTasksNotification copies it before sorting.
        DownloadNotificationReceiver.showTasksNotification(this, tasks.values());
    }

    public void notifyProgressChanged() {
        updateNotification();
    }

    /**
     * Runs on the ticker thread without the service lock. Each task's exception is caught, so one
     * failing task neither skips the others nor, by escaping, cancels the fixed-rate schedule.
     */
    private void reportProgress() {
        for (BaseDownloadTask task : tasks.values()) {
            try {
                task.reportProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void markFailed(long taskId, Exception ex) {
        Plan.updateStatus(taskId, Plan.Status_Failed);
        String remark = ex.getMessage();
        // The system throws this when it refuses a foreground start. Here it gets a fixed remark
        // about the six-hour limit in place of its own message.
        if (ex instanceof ForegroundServiceStartNotAllowedException) {
            remark = "service exceeds 6 hours need restart app to reset system limit";
        }
        Plan.updateRemark(taskId, remark);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.d(TAG, "下载服务超时");
        super.onTimeout(startId, fgsType);
        for (Plan plan : Plan.getPlanList()) {
            if (StringUtils.equals(plan.status, Plan.Status_Downloading)) {
                markFailed(plan.getId(), new TimeoutException("service timeout need restart app to reset system limit"));
            }
        }
        stopSelf(startId);
    }
}
