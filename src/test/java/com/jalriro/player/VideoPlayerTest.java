/*
 * Starts VideoPlayerActivity the way its callers do, on a 10-second silent WAV that setUp writes.
 * It checks playback, touch gestures, the subtitle offset dialog, the A–B loop, the local video
 * server, casting, subtitle search and subtitle archive download. ExoPlayer works on its own
 * thread, so this file's await sleeps real time and advances the main looper together.
 * pausedPlayer pauses and rewinds before any position checks. Each screen is built through open,
 * from the intent that start records.
 */
package com.jalriro.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.component.SubtitleDownloadActivity;
import com.jalriro.player.component.SubtitleSearchActivity;
import com.jalriro.player.dto.VideoPlayListItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.base.TestApp;
import app.base.TestHost;
import app.media.WebServerService;
import app.player.ui.SubtitleFile;
import app.player.ui.ViewIds;
import app.res.Ids;
import backend.Backend;
import com.sun.net.httpserver.HttpServer;

/** The video player as its callers start it, with a local 10 s clip (silent WAV) the test writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VideoPlayerTest {

    private TestHost host;

    private File clip;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(TestHost.class).setup().get();
        clip = new File(host.getFilesDir(), "clip.wav");
        // n = 8000 samples a second × 2 bytes × 10 s = 160000 data bytes, so the clip lasts 10000
        // ms and the file is 44 header bytes + n = 160044 bytes, as the Content-Range check below
        // expects.
        int n = 8000 * 2 * 10;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(clip))) {
            out.writeBytes("RIFF");
            // WAV integers are little-endian and DataOutputStream writes big-endian, so each goes
            // through reverseBytes; 36 counts the header bytes after this field.
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeInt(Integer.reverseBytes(0x10001)); // PCM, mono
            out.writeInt(Integer.reverseBytes(8000));
            // The byte rate is 8000 samples × 2 bytes = 16000.
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(0x100002)); // 2 bytes a frame, 16 bits
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            // All-zero 16-bit samples are silence.
            out.write(new byte[n]);
        }
    }

    /** Starts the player as MainActivity and MediaListActivity do. */
    private VideoPlayerActivity open(String subtitleUri) {
        VideoPlayListItem item = new VideoPlayListItem();
        item.videoUri = clip.getPath();
        VideoPlayerActivity.start(host, Collections.singletonList(item), 0, subtitleUri);
        // start only records the intent; the activity is built from that intent here.
        return Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The player, paused and rewound by the user (under Robolectric a clip plays through at once). */
    private static ExoPlayer pausedPlayer(VideoPlayerActivity screen) throws InterruptedException {
        ExoPlayer player = (ExoPlayer) ((StyledPlayerView) screen.findViewById(Ids.videoPlayer)).getPlayer();
        player.pause();
        player.seekTo(0);
        // Seeking is asynchronous, so the player is usable only once it is back in STATE_READY.
        await(() -> player.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    /** Lets time pass: the player's thread waits for the clock before its next round of work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s of real and looper time, before the final
        // assertTrue fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; each event is dispatched
        // straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    private static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsALocalVideoItem() throws Exception {
        ExoPlayer player = pausedPlayer(open(null));
        assertEquals(Uri.fromFile(clip), player.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(10000, player.getDuration());
    }

    @Test
    public void dragsChangeBrightnessVolumeAndPosition() throws Exception {
        VideoPlayerActivity screen = open(null);
        ExoPlayer player = pausedPlayer(screen);
        View video = screen.findViewById(Ids.videoPlayer);
        // Gestures pick a side by x: half / 2 is the middle of the left half, and half * 3 / 2 the
        // middle of the right half.
        int half = video.getWidth() / 2;

        // sideways: one second a 3 dp; a local clip shows the new position while the finger
        // moves, and plays on when it is lifted
        touch(video, MotionEvent.ACTION_DOWN, 100, 200);
        // 18 px at Robolectric's default density of 1 is 18 dp, which is six steps of 3 dp, so the
        // position goes from 0 to 6000 ms.
        touch(video, MotionEvent.ACTION_MOVE, 118, 202);
        assertEquals(6000, player.getCurrentPosition());
        touch(video, MotionEvent.ACTION_UP, 118, 202);
        assertTrue(player.getPlayWhenReady());

        // up and down: brightness on the left half (one level a 2 dp), volume on the right (a 20 dp)
        drag(video, half / 2, 300, half / 2, 100);
        // A 200 px upward drag is 100 levels at 2 dp each; these are added to the device
        // brightness, and the window value is that level divided by 255.
        assertEquals((DeviceUtils.getScreenBrightness(screen) + 100) / 255f, screen.getWindow().getAttributes().screenBrightness, 0.001);

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A 60 px upward drag at 20 dp a step raises the volume by 3.
        drag(video, half * 3 / 2, 300, half * 3 / 2, 240);
        assertEquals(volume + 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a locked screen ignores drags
        tap(screen.getWindow().getDecorView(), ViewIds.lock);
        drag(video, half * 3 / 2, 300, half * 3 / 2, 240);
        assertEquals(volume + 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void offsetDialogShiftsAndSavesTheSubtitle() throws Exception {
        File srt = new File(host.getFilesDir(), "clip.srt");
        // One cue from 1.0 s to 2.5 s, written with CRLF line ends.
        Files.writeString(srt.toPath(), "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n\r\n");
        VideoPlayerActivity screen = open(Uri.fromFile(srt).toString());
        Player player = ((StyledPlayerView) screen.findViewById(Ids.videoPlayer)).getPlayer();

        tap(screen.getWindow().getDecorView(), ViewIds.subtitleDelayButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View offset = dialog.getWindow().getDecorView();
        tap(offset, ViewIds.plusButton);
        tap(offset, ViewIds.plusButton);
        tap(offset, ViewIds.minusButton);
        tap(offset, ViewIds.plusButton);
        // plus, plus, minus, plus is net two steps, shown as 200ms, so each step is 100 ms.
        assertEquals("200ms", ((TextView) offset.findViewById(ViewIds.offsetText)).getText().toString());
        tap(offset, ViewIds.saveButton);

        // Saving writes the shifted cues to the private file named "subtitle".
        File shifted = screen.getFileStreamPath("subtitle");
        await(() -> !dialog.isShowing());
        // Both times move by 200 ms, and the CRLF line ends come back as LF.
        assertEquals("1\n00:00:01,200 --> 00:00:02,700\nHello\n\n", Files.readString(shifted.toPath()));
        // The player's current item now points its first subtitle at the shifted file.
        assertEquals(Uri.fromFile(shifted), player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri);
    }

    @Test
    public void abLoopKeepsPlaybackInItsRange() throws Exception {
        VideoPlayerActivity screen = open(null);
        ExoPlayer player = pausedPlayer(screen);
        View root = screen.getWindow().getDecorView();
        tap(root, ViewIds.clipButton);
        TextView start = screen.findViewById(ViewIds.setStartButton);
        // The clip button shows the A–B controls.
        assertTrue(start.isShown());

        player.seekTo(1000);
        tap(root, ViewIds.setStartButton);
        player.seekTo(3000);
        tap(root, ViewIds.setEndButton);
        // Each button then shows its point as hh:mm:ss.
        assertEquals("00:00:01", start.getText().toString());
        assertEquals("00:00:03", ((TextView) screen.findViewById(ViewIds.setEndButton)).getText().toString());

        player.seekTo(6000);
        // Monitoring from 6000 ms, outside the 1000–3000 range, hides the controls and sends
        // playback back to the start point of 1000.
        tap(root, ViewIds.monitorButton);
        assertFalse(start.isShown());
        await(() -> player.getCurrentPosition() == 1000);
        tap(root, ViewIds.clipButton);
        // Reopening the controls and pressing done leaves them hidden.
        tap(root, ViewIds.doneButton);
        assertFalse(start.isShown());
    }

    @Test
    public void videoServerServesTheLocalFile() throws Exception {
        String url = WebServerService.startVideoServer(host, Uri.fromFile(clip));
        // The returned URL uses the fixed port 58080 and the file's name.
        assertTrue(url, url.endsWith(":58080/clip.wav"));
        // startVideoServer only records the service start; the service is created and started here
        // from that intent, with flags 0 and start id 1.
        ServiceController<WebServerService> service = Robolectric.buildService(WebServerService.class,
                shadowOf(host).getNextStartedService()).create().startCommand(0, 1);
        try {
            // loopback, where a TV would use the device's address; a player seeks with ranges
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:58080/clip.wav").openConnection();
            http.setRequestProperty("Range", "bytes=40-");
            assertEquals(206, http.getResponseCode());
            // From byte 40 to the last byte of 160044 gives 40-160043, sent as a 206 partial
            // reply.
            assertEquals("bytes 40-160043/160044", http.getHeaderField("Content-Range"));
            byte[] file = Files.readAllBytes(clip.toPath());
            try (InputStream in = http.getInputStream()) {
                // The body must equal the file from offset 40 to its end.
                assertArrayEquals(Arrays.copyOfRange(file, 40, file.length), in.readAllBytes());
            }
        } finally {
            service.destroy();
        }
    }

    @Test
    public void castingToAChromecastWithoutPlayServicesSaysSo() throws Exception {
        VideoPlayerActivity screen = open(null);
        tap(screen.getWindow().getDecorView(), Ids.cast);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the cast choice is picked; its setup fails here and a toast begins
        // with the quoted text.
        shadowOf(choice.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("init chromecast failed"));
    }

    @Test
    public void subtitleSearchWithoutOpenSubtitlesReportsTheFailure() throws Exception {
        Backend backend = new Backend();
        // Started so that the signed request for the account succeeds, which leaves only the
        // remote search to fail.
        backend.start();
        try {
            VideoPlayerActivity screen = open(null);
            tap(screen.getWindow().getDecorView(), ViewIds.openSubtitleButton);
            Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
            SubtitleSearchActivity languages = Robolectric.buildActivity(SubtitleSearchActivity.class, search).setup().get();
            // The keyword is filled in from the clip's file name without its extension.
            assertEquals("clip", ((EditText) languages.findViewById(ViewIds.keywordInput)).getText().toString());
            JListView list = languages.findViewById(ViewIds.listView);
            // Clicks row 3 of the language list, with both position and id 3.
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
            // the backend gave the account (a signed request); api.opensubtitles.org cannot be reached
            await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("search failed"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void downloadedSubtitleArchiveGivesItsSrtAndABrokenCueDropsOut() throws Exception {
        // the .srt and a file in a folder that has no entry of its own; the first cue's times
        // use dots, which the parser does not read
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("clip.srt"));
            out.write("1\n00:00:01.000 --> 00:00:02.000\nBroken\n\n2\n00:00:03,000 --> 00:00:04,000\nHello\n\n".getBytes());
            out.putNextEntry(new ZipEntry("extras/readme.txt"));
            out.write("thanks".getBytes());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same archive bytes, with their exact length.
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream body = exchange.getResponseBody()) {
                zip.writeTo(body);
            }
        });
        server.start();
        try {
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.zip";
            Intent found = new Intent(host, SubtitleDownloadActivity.class)
                    .putExtra("subtitleInfoList", "[{\"fileName\":\"clip.srt\",\"zipDownloadLink\":\"" + link + "\"}]");
            SubtitleDownloadActivity screen = Robolectric.buildActivity(SubtitleDownloadActivity.class, found).setup().get();
            JListView list = screen.findViewById(ViewIds.listView);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // Picks the first entry of the dialog shown after the item is chosen; the screen then
            // finishes with the subtitle's URI as its result.
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
            await(screen::isFinishing);
            SubtitleDownloadActivity.SubtitleUri srt = (SubtitleDownloadActivity.SubtitleUri) shadowOf(screen).getResultIntent().getSerializableExtra("subtitleUri");
            // The dotted cue is dropped and the 3–4 s cue is kept, now numbered 1.
            assertEquals("1\n00:00:03,000 --> 00:00:04,000\nHello\n\n", SubtitleFile.parse(screen, Uri.parse(srt.uri)).toString());
        } finally {
            server.stop(0);
        }
    }
}
