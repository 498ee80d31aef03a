/*
 * Builds the download notices and handles taps on them. A single ongoing notice under id 0x3124
 * lists every running task, one line each, and doubles as the service's foreground notice.
 * Completion and resolution notices get a per-plan id, so they stand apart from that notice.
 * Tapping a completion notice broadcasts back to this receiver, which opens the saved file. The
 * list and resolution notices open an activity named in app config instead. Every builder is
 * synchronized on the class, so concurrent callers post one notice at a time.
 */
package com.jalriro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.TextUtil;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.ProgressInfo;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import res.IconRes;

public class DownloadNotificationReceiver extends BroadcastReceiver {

    /**
     * Removes the ongoing task-list notice by its fixed id; the service calls this while being
     * destroyed, after leaving foreground state.
     */
    public synchronized static void cancelForegroundNotification(Service fs) {
        NotificationManager notificationManager = (NotificationManager) fs.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0x3124);
    }


    /**
     * Turns a task id into an int through its decimal text. Ids within int range map to themselves
     * (task 5 gives 5), and any larger id throws NumberFormatException instead of wrapping.
     */
    private static int toNotificationId(long taskId) {
        return Integer.parseInt("" + taskId);
    }

    /**
     * Orders tasks by ascending task id, so the numbered lines in the list notice keep their order
     * from one refresh to the next.
     */
    private static int compareTaskIds(BaseDownloadTask t1, BaseDownloadTask t2) {
        if (t1.getTaskId() > t2.getTaskId()) return 1;
        else if (t1.getTaskId() < t2.getTaskId()) return -1;
        else return 0;
    }


    /**
     * Posts a high-importance notice naming the finished file. Tapping it sends a DownloadComplete
     * broadcast carrying the plan's target uri and file name, which onReceive uses to open the
     * file.
     */
    public synchronized static void showCompleteNotification(Context context, Plan plan) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = IconRes.completeIcon;
        String content = plan.fileName;
        // The channel is created only on first use; an existing one is reused as it stands, so
        // edits to these settings do not reach a channel that already exists.
        NotificationChannel channel = notificationManager.getNotificationChannel("DownloadComplete");
        if (channel == null) {
            channel = new NotificationChannel("DownloadComplete", "DownloadComplete", NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(context, "DownloadComplete");
        builder.setSmallIcon(icon);
        builder.setContentTitle("Download Complete");
        builder.setContentText(content);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        Intent intent = new Intent(context, DownloadNotificationReceiver.class);
        intent.setAction("DownloadComplete");
        intent.putExtra("uri", plan.targetUri);
        intent.putExtra("fileName", plan.fileName);
        // The request code is the task's, so each task's notice keeps its own PendingIntent;
        // FLAG_CANCEL_CURRENT discards only an earlier one of the same task, so the uri and
        // fileName extras set here are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, toNotificationId(plan.getId()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Per-task ids count down from Integer.MAX_VALUE, away from the 0x3124 foreground id; task
        // 5 gives 2147483642. The resolution notice uses the same id, so the two replace each
        // other for one plan.
        notificationManager.notify(Integer.MAX_VALUE - toNotificationId(plan.getId()), notification);
    }

    /**
     * Rebuilds the whole list notice on each call. Each task gets one line: its index, a type
     * label, its progress text, its speed per second and its file name. The collection is copied
     * into a list first, so sorting never touches the caller's view.
     */
    public synchronized static void showTasksNotification(Service fs, Collection<BaseDownloadTask> taskCollection) {
        List<BaseDownloadTask> tasks = new LinkedList<>();
        tasks.addAll(taskCollection);
        tasks.sort((t1, t2) -> compareTaskIds(t1, t2));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tasks.size(); i++) {
            BaseDownloadTask task = tasks.get(i);
            ProgressInfo progress = task.getProgressInfo();
            // A plan type with no case here leaves type null, which the builder appends as the
            // text null.
            String type = null;
            switch (task.plan.type) {
                case Plan.Type_Common:
                    type = "file";
                    break;
                case Plan.Type_M3U8:
                    type = "m3u8";
                    break;
                case Plan.Type_M3U8_Live:
                    type = "m3u8-live";
                    break;
                case Plan.Type_Parallel:
                    type = "parallel";
                    break;
                case Plan.Type_Mpd:
                    type = "mpd";
                    break;
                case Plan.Type_Mpd_Live:
                    type = "mpd-live";
                    break;
                case Plan.Type_Flv_Live:
                    type = "flv-live";
                    break;
                case Plan.Type_Ts_Live:
                    type = "ts-live";
                    break;
                case Plan.Type_Yt:
                    type = "yt-video";
                    break;
                case Plan.Type_Torrent:
                    type = "torrent";
                    break;
            }
            builder.append(i + 1).append(". ").append(type).append("   ");
            // Spaces are stripped from the task's progress text; a task with none yet shows 0%.
            if (StringUtils.isNotEmpty(progress.getProgressText())) {
                builder.append(progress.getProgressText().replace(" ", ""));
            } else {
                builder.append("0%");
            }
            builder.append("   ").append(TextUtil.formatSize(progress.getSpeed())).append("/s   ");
            builder.append(task.plan.fileName);
            builder.append("\n");
        }
        // Drops the newline after the last line. With no tasks the builder is empty, so the call
        // throws, the exception is ignored, and the notice is posted with empty text.
        try {
            builder.deleteCharAt(builder.length() - 1);
        } catch (Exception ex) {
        }
        NotificationManager nm = (NotificationManager) fs.getSystemService(Context.NOTIFICATION_SERVICE);
        String content = builder.toString();
        int icon = IconRes.contentIcon;
        // A low-importance channel with no sound, no vibration and no lock-screen display, so the
        // frequent refreshes of this notice stay quiet.
        NotificationChannel channel = nm.getNotificationChannel("DownloadContent");
        if (channel == null) {
            channel = new NotificationChannel("DownloadContent", "DownloadContent", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(channel);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(fs, "DownloadContent");
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle("");
        notificationBuilder.setSubText("Downloading Tasks");
        notificationBuilder.setContentText(content);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setAutoCancel(true);
        // The tap target is an activity class name read from app config. If it is missing or the
        // class cannot be loaded, the notice is posted with no tap action. The fixed request code
        // 9999 makes each refresh replace the same PendingIntent.
        String targetActivity = AppInfo.getString(fs, "DownloadContentActivity", null);
        if (StringUtils.isNotEmpty(targetActivity)) {
            try {
                Intent intent = new Intent(fs, Class.forName(targetActivity));
                intent.setAction("DownloadContent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(fs, 9999, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle("");
        bigTextStyle.setSummaryText("Downloading Tasks");
        bigTextStyle.bigText(content);
        notificationBuilder.setStyle(bigTextStyle);
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps this notice from being cleared away. The notify call and the
        // startForeground call both use 0x3124, so they update one notice rather than adding a
        // second.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        nm.notify(0x3124, notification);
        // Repeated calls keep the service in the foreground and swap its notice. If the system
        // refuses the promotion, the exception goes back to the caller; DownloadService's
        // onStartCommand catches it and records it through markFailed.
        fs.startForeground(0x3124, notificationBuilder.build());
    }

    /**
     * Asks the user to pick a resolution for the plan's url, on the high-importance channel it
     * shares with completion notices. Tapping opens the configured activity, with the plan's id as
     * request code, so each plan keeps a separate PendingIntent.
     */
    public synchronized static void showResolutionNotification(Context context, Plan plan) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = IconRes.completeIcon;
        String content = plan.url;
        NotificationChannel channel = notificationManager.getNotificationChannel("DownloadComplete");
        if (channel == null) {
            channel = new NotificationChannel("DownloadComplete", "DownloadComplete", NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        Notification.Builder builder = new Notification.Builder(context, "DownloadComplete");
        builder.setSmallIcon(icon);
        builder.setContentTitle("Select Resolution");
        builder.setContentText(content);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);
        String targetActivity = AppInfo.getString(context, "DownloadContentActivity", null);
        if (StringUtils.isNotEmpty(targetActivity)) {
            try {
                Intent intent = new Intent(context, Class.forName(targetActivity));
                intent.setAction("DownloadContent");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, toNotificationId(plan.getId()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Notification notification = builder.build();
        notificationManager.notify(Integer.MAX_VALUE - toNotificationId(plan.getId()), notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only DownloadComplete broadcasts, as sent from completion notices, are acted on; an
        // intent with no action or with any other action is ignored.
        String action = intent.getAction();
        if (StringUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "DownloadComplete":
                try {
                    String uri = intent.getStringExtra("uri");
                    String fileName = intent.getStringExtra("fileName");
                    // The MIME type is looked up from the file name. A missing extra or a failed
                    // open is caught and only logged, so the tap does nothing visible.
                    DeviceUtils.openFile(context, Uri.parse(uri), FileReset.getMimeType(fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
