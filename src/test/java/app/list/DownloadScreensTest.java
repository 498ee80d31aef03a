/*
 * Tests the downloads list and its notifications end to end: each test puts content on the rig's
 * server, either ffmpeg output or seeded random bytes, adds a download through the add screen and
 * drives the list's rows, menus and the screens they start while the rig's service runs the task.
 * A path in held stalls one response, so the test can act on a task still in progress, and
 * clearing held lets it finish. refresh() moves the main looper's clock one second so the list
 * rereads its tasks. The rig's waitFor with a status also waits for the service to stop itself, so
 * each check runs on a settled task.
 */
package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriro.common.util.DeviceUtils;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.activities.LogActivity;
import app.activities.TaskFilesActivity;
import app.base.TestApp;
import app.base.TestHost;

/**
 * The downloads list (DownloadActivity with its TaskListView) and the notifications, driven as a
 * user does, over the download rig's server and save folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DownloadScreensTest {
    /**
     * A rule, so every test gets its own folders, server and provider, torn down afterwards.
     */
    @Rule
    public DownloadRig rig = new DownloadRig();

    @Test
    public void downloadAddedFromTheListFinishesThereAndItsFilesOpen() throws Exception {
        // One keyframe every 10 frames is one per second at rate 10, so ffmpeg can cut the
        // 1-second segments.
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -c:v libx264 -g 10"
                + " -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename hls/seg%d.ts hls/index.m3u8");
        // Holds back the last segment's body, keeping the task running until held is cleared.
        rig.held.add("/hls/seg1.ts");
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertTrue(((TextView) list.findViewById(R.id.storage)).getText().toString().startsWith("Internal storage remain"));
        // The add screen takes its URL from the clipboard, as the check passed to confirmAdd
        // asserts.
        DeviceUtils.copyToClipboard(list, rig.base + "hls/index.m3u8");
        DownloadRig.click(list, "Add");
        rig.confirmAdd(list, screen -> assertEquals(rig.base + "hls/index.m3u8", ((TextView) screen.findViewById(R.id.urlInput)).getText().toString()));
        long id = Plan.getPlanList().get(0).getId();
        // "null" is the Range header: the held segment was requested from the start.
        rig.waitFor(() -> rig.requests.contains("/hls/seg1.ts null"));

        // while the last segment is on its way: the task's files, one of which opens, merged so far
        TaskListView tasks = list.findViewById(R.id.list);
        refresh();
        tapChild(tasks, 0, R.id.more);
        pickMenuItem("Task files");
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        TaskFilesActivity files = started(list, TaskFilesActivity.class);
        JListView fileList = files.findViewById(R.id.listView);
        // At least one listed file is a downloaded segment.
        assertTrue(fileList.getAdapter().getDataList().stream().anyMatch(f -> f.getString("title").endsWith(".ts")));
        tap(fileList, 0);
        Intent view = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file opens through a content URI, not a file path.
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://com.jalriro.tincat.files/"));
        DownloadRig.click(files, "Force merge");
        // The merge reports its end only through a toast.
        rig.waitFor(() -> "Merge finish".equals(ShadowToast.getTextOfLatestToast()));
        // the merge's ffmpeg log, copied
        tapChild(tasks, 0, R.id.more);
        pickMenuItem("Log");
        LogActivity log = started(list, LogActivity.class);
        String text = ((TextView) log.findViewById(R.id.logView)).getText().toString();
        assertTrue(text, text.contains("ffmpeg"));
        DownloadRig.click(log, "Copy");
        assertEquals(text, DeviceUtils.getClipboardText(log));

        rig.held.clear();
        // Finishes only once the held segment's body is sent.
        rig.waitFor(id, "Finish");
        refresh();
        text(tasks, R.id.action, "Open");
        tapChild(tasks, 0, R.id.action);
        Intent open = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The row's Open action views the task's saved document.
        assertEquals(Plan.getPlan(id).targetUri, open.getDataString());
        assertTrue(rig.saved("video.mp4").length() > 0);
    }

    @Test
    public void dashSoftwareMergeFromTaskFilesLeavesNoJoinedCopies() throws Exception {
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f dash -seg_duration 1 dash/manifest.mpd");
        // Holds one DASH chunk back so the task is still running during the merge.
        rig.held.add("/dash/chunk-stream1-00003.m4s");
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        DeviceUtils.copyToClipboard(list, rig.base + "dash/manifest.mpd");
        DownloadRig.click(list, "Add");
        rig.confirmAdd(list, null);
        long id = Plan.getPlanList().get(0).getId();
        // The task stops at "Resolution" with the service stopped; tapping the action then queues
        // a service start that deliver() runs.
        rig.waitFor(id, "Resolution");
        TaskListView tasks = list.findViewById(R.id.list);
        refresh();
        tapChild(tasks, 0, R.id.action);
        rig.deliver();
        rig.waitFor(() -> rig.requests.contains("/dash/chunk-stream1-00003.m4s null"));

        // while the last segment is on its way: a software merge of what has come
        tapChild(tasks, 0, R.id.more);
        pickMenuItem("Task files");
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        DownloadRig.click(started(list, TaskFilesActivity.class), "Force merge");
        rig.waitFor(() -> "Merge finish".equals(ShadowToast.getTextOfLatestToast()));
        // the audio and the video it joined for ffmpeg are gone again
        String[] joined = new File(BaseDownloadTask.createTaskDir(rig.app, id)).list((dir, name) -> name.matches("[0-9a-f-]{36}\\..*"));
        assertEquals(0, joined.length);
        rig.held.clear();
        rig.waitFor(id, "Finish");
    }

    @Test
    public void pauseAndResumeFromTheListReachTheServiceAndTheNoticeOpensTheFile() throws Exception {
        // 6 MiB under /slow/ takes about 3.8 s to serve, leaving time to pause.
        byte[] data = bytes(6 * 1024 * 1024);
        rig.serves("slow/file.bin", data);
        // added as the browser adds a link: the add screen, then the downloads list
        TestHost host = host();
        // Started from a host as the browser adds a link, not from the list.
        DownloadActivity.addDownloadTask(host, new DownloadInfo(null, rig.base + "slow/file.bin"));
        rig.confirmAdd(host, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        long id = Plan.getPlanList().get(0).getId();
        // the running-tasks notification lists it
        CharSequence notice = shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(0x3124).extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(notice.toString(), notice.toString().startsWith("1. file") && notice.toString().endsWith("file.bin"));

        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        TaskListView tasks = list.findViewById(R.id.list);
        text(tasks, R.id.action, "Pause");
        tapChild(tasks, 0, R.id.action);
        rig.deliver();
        // A pause shows as the task's remark, and the service then stops itself.
        rig.waitFor(() -> "download pause".equals(Plan.getPlan(id).remark) && shadowOf(rig.service.get()).isStoppedBySelf());
        refresh();
        text(tasks, R.id.action, "Resume");

        tapChild(tasks, 0, R.id.action);
        rig.deliver();
        rig.waitFor(id, "Finish");
        // The resumed download must match the served data byte for byte.
        assertArrayEquals(data, Files.readAllBytes(rig.saved("file.bin").toPath()));

        // the completion notice's tap goes to the receiver, which opens the file
        shadowOf(rig.app.getSystemService(NotificationManager.class)).getNotification(Integer.MAX_VALUE - (int) id).contentIntent.send();
        idle();
        Intent open = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Plan.getPlan(id).targetUri, open.getDataString());
    }

    @Test
    public void searchAndDeleteAllWithFiles() throws Exception {
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            rig.serves(name, bytes(1000));
            DeviceUtils.copyToClipboard(list, rig.base + name);
            DownloadRig.click(list, "Add");
            rig.confirmAdd(list, null);
            rig.waitFor(Plan.getPlanList().get(0).getId(), "Finish");
        }
        TaskListView tasks = list.findViewById(R.id.list);
        DownloadRig.click(list, "Search");
        EditText search = list.findViewById(R.id.searchInput);
        // Only b.txt contains "b.t".
        search.setText("b.t");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, tasks.getAdapter().getCount());
        assertEquals("b.txt", tasks.getAdapter().getItem(0).data.getString("fileName"));

        DownloadRig.click(list, "More");
        pickMenuItem("Delete all with files");
        // Deletes every task, as the stored plans, the list and the saved files all show.
        confirm();
        assertTrue(Plan.getPlanList().isEmpty());
        assertEquals(0, tasks.getAdapter().getCount());
        assertFalse(rig.saved("a.txt").exists() || rig.saved("b.txt").exists());
    }

    /** The list re-reads the tasks once a second. */
    private static void refresh() {
        // idleFor advances the looper clock, running the once-a-second reread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first row's child, which shows the label. */
    private static TextView text(JListView list, int id, String label) {
        TextView view = row(list, 0).findViewById(id);
        assertEquals(label, view.getText().toString());
        return view;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes give the same bytes every run.
        new Random(size).nextBytes(data);
        return data;
    }
}
