/*
 * Runs downloads end to end under Robolectric. Each download goes through the add screen via add,
 * and the DownloadRig rule's confirmAdd confirms it in a picked folder. After each pause, resume
 * or finish, the rig's deliver passes the command on to the service, and waitFor polls a plan's
 * status or a condition. The rig serves files from its www folder over HTTP and logs each request
 * as a path plus its Range header, or null. Tests read that log to prove resume offsets and single
 * fetches. Media fixtures are made with the ffmpeg command line and checked with ffprobe, so both
 * tools must be on the path.
 */
package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.Plan;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.activities.AddDownloadActivity;
import app.base.TestApp;
import app.base.TestHost;
import app.browser.menu.ScriptStore;
import app.download.SegmentDownloader;
import app.download.task.DownloadTasks;
import app.download2.DownloadConfig;

/**
 * Downloads added as the download list adds them (the add screen, then the service), against a
 * local HTTP server; results are saved into a document folder the user picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DownloadEngineTest {
    /**
     * Gives each test its own rig, through which the tests reach the app, the served folder, the
     * request log and the running service.
     */
    @Rule
    public DownloadRig rig = new DownloadRig();

    @Test
    public void plainDownloadPausesAndResumes() throws Exception {
        // Three MiB of seeded random bytes, so the transfer is still running when it is paused.
        byte[] data = new byte[3 * 1024 * 1024];
        new java.util.Random(1).nextBytes(data);
        File source = new File(rig.www, "slow/file.bin");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), data);

        long id = add(rig.base + "slow/file.bin", null);
        // the service's tick stores the progress while the file comes in
        rig.waitFor(() -> Plan.getPlan(id).progress > 0);
        // The download is paused only once progress is stored, so a partial file exists to resume
        // from.
        DownloadTasks.pause(rig.app, id);
        rig.deliver();
        rig.waitFor(() -> "download pause".equals(Plan.getPlan(id).remark));
        // The partial file in the task's own directory must be neither empty nor complete.
        long partial = new File(BaseDownloadTask.createTaskDir(rig.app, id) + "file").length();
        assertTrue(partial > 0 && partial < data.length);

        DownloadTasks.resume(rig.app, id);
        rig.deliver();
        rig.waitFor(id, "Finish");
        // The resume asks only for the bytes after the partial length: a partial of N bytes gives
        // Range bytes=N-.
        assertTrue(rig.requests.contains("/slow/file.bin bytes=" + partial + "-"));
        assertArrayEquals(data, Files.readAllBytes(rig.saved("file.bin").toPath()));
        // the completion notice, whose tap opens the file
        assertTrue(shadowOf(rig.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Download Complete".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    @Test
    public void largeFileIsFetchedInPartsAndJoined() throws Exception {
        // 10 ranges of 5 MiB + 1 bytes; the last one ends on the file's last byte
        File source = new File(rig.www, "big.bin");
        // 251 is prime, so the i % 251 pattern drifts against power-of-two part boundaries, and a
        // misplaced or repeated part changes the joined bytes.
        byte[] block = new byte[251 * 4096];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (i % 251);
        }
        try (OutputStream out = Files.newOutputStream(source.toPath())) {
            // 10 × (5 MiB + 1) = 52,428,810 bytes; the last write takes only what is left.
            long left = 10 * (5 * 1024 * 1024 + 1L);
            for (; left > 0; left -= block.length) {
                out.write(block, 0, (int) Math.min(left, block.length));
            }
        }
        // The add screen must already have parallel mode switched on for a file this size.
        long id = add(rig.base + "big.bin", screen -> assertTrue(((SwitchCompat) screen.findViewById(R.id.parallelSwitch)).isChecked()));
        assertEquals(Plan.Type_Parallel, Plan.getPlan(id).type);
        rig.waitFor(id, "Finish");
        // Files.mismatch returns -1 only when both files are equal byte for byte.
        assertEquals(-1, Files.mismatch(source.toPath(), rig.saved("big.bin").toPath()));
    }

    @Test
    public void segmentDownloaderStartedAgainFetchesEachRangeOnce() throws Exception {
        byte[] data = new byte[2500];
        new java.util.Random(2).nextBytes(data);
        rig.serves("again.bin", data);
        File out = new File(rig.getRoot(), "again.out");
        // A part size of 1000 on a 2500-byte file; the same instance is started twice.
        SegmentDownloader downloader = new SegmentDownloader(rig.base + "again.bin", null, rig.getRoot() + "/again.part", out.getPath(), 1000);
        // The second start must repeat exactly the same four requests, with no range skipped or
        // fetched twice.
        for (int run = 0; run < 2; run++) {
            rig.requests.clear();
            downloader.start();
            // the size probe, then 0-1000, 1001-2001 and 2002- once each
            assertEquals(4, rig.requests.size());
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void hlsPlaylistIsMergedIntoOneVideo() throws Exception {
        // Two one-second HLS segments of a test picture and tone; -g 10 at 10 fps puts a keyframe
        // at each segment start.
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename hls/seg%d.ts hls/index.m3u8");
        long id = add(rig.base + "hls/index.m3u8", null);
        rig.waitFor(id, "Finish");
        assertEquals(Plan.Type_M3U8, Plan.getPlan(id).type);
        String probe = ffprobe(rig.saved("video.mp4"));
        // ffprobe lists stream types, then the duration, one per line, so the output must begin
        // with video, audio and 2.0.
        assertTrue(probe, probe.startsWith("video\naudio\n2.0"));
    }

    @Test
    public void encryptedHlsNeedsProThenDecrypts() throws Exception {
        // -start_number 3 names the segments plain3 and plain4, the numbers the loop below uses as
        // media sequence numbers.
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f hls -hls_time 1 -hls_playlist_type vod -start_number 3 -hls_segment_filename aes/plain%d.ts aes/plain.m3u8");
        // AES-128 segments without an IV in the playlist: each one's IV is its media sequence number
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(rig.www, "aes/key.bin").toPath(), key);
        for (int seq = 3; seq <= 4; seq++) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            // The IV is sixteen bytes, zero except the last, which holds the sequence number:
            // segment 3 gets 00…03.
            iv[15] = (byte) seq;
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            Files.write(new File(rig.www, "aes/enc" + seq + ".ts").toPath(), cipher.doFinal(Files.readAllBytes(new File(rig.www, "aes/plain" + seq + ".ts").toPath())));
        }
        String playlist = new String(Files.readAllBytes(new File(rig.www, "aes/plain.m3u8").toPath()), StandardCharsets.UTF_8);
        // Points the playlist at the encrypted segments and adds a key line after the type tag, so
        // every segment uses key.bin.
        Files.write(new File(rig.www, "aes/enc.m3u8").toPath(), playlist.replace("plain", "enc")
                .replace("#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"").getBytes(StandardCharsets.UTF_8));

        long id = add(rig.base + "aes/enc.m3u8", null);
        // Without pro, the task fails instead of fetching the segments.
        rig.waitFor(id, "Failed");
        assertEquals("only pro version allow to download encrypted m3u8", Plan.getPlan(id).remark);

        // paid: what the app's start installs for a pro user
        DownloadTasks.setListener(new DownloadConfig(url -> ScriptStore.isFlvLive(rig.app, url), url -> ScriptStore.isTsLive(rig.app, url)));
        DownloadTasks.resume(rig.app, id);
        rig.deliver();
        rig.waitFor(id, "Finish");
        // Remuxes the plain playlist as a reference, which the saved video must equal exactly.
        rig.ffmpeg("-i aes/plain.m3u8 -c copy plain.mp4");
        assertEquals(-1, Files.mismatch(new File(rig.www, "plain.mp4").toPath(), rig.saved("video.mp4").toPath()));
    }

    @Test
    public void liveHlsIsRecordedUntilFinished() throws Exception {
        // -hls_list_size 0 keeps all eight segments in all.m3u8.
        rig.ffmpeg("-f lavfi -i testsrc=duration=8:size=64x64:rate=10 -c:v libx264 -g 10"
                + " -f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename live/seg%d.ts live/all.m3u8");
        // under /live/ yet a playlist: recorded as HLS, not as a raw TS live stream
        long id = add(rig.base + "live/index.m3u8", null);
        // Waits until the fourth segment has been fetched without a Range header, so the recording
        // is under way.
        rig.waitFor(() -> rig.requests.contains("/live/seg3.ts null"));
        assertEquals(Plan.Type_M3U8_Live, Plan.getPlan(id).type);
        // finish ends the recording, and the saved result must hold at least three seconds.
        DownloadTasks.finish(rig.app, id);
        rig.deliver();
        rig.waitFor(id, "Finish");
        String probe = ffprobe(rig.saved("video.mp4"));
        // No audio was encoded, so the second line is the duration.
        assertTrue(probe, probe.startsWith("video\n") && Double.parseDouble(probe.split("\n")[1]) >= 3);
    }

    @Test
    public void dashRepresentationsAreFetchedAndMerged() throws Exception {
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f dash -seg_duration 1 dash/manifest.mpd");
        dashIsFetchedAndMerged(rig.base + "dash/manifest.mpd");
    }

    @Test
    public void dashWhoseBaseUrlIsTheServerIsFetched() throws Exception {
        // the BaseURL names the server alone, with no path; the segments lie at its root
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f dash -seg_duration 1 root.mpd");
        File mpd = new File(rig.www, "root.mpd");
        // Drops base's trailing slash, leaving only the scheme, host and port.
        String server = rig.base.substring(0, rig.base.length() - 1);
        // Inserts the BaseURL just before the Period element.
        Files.writeString(mpd.toPath(), Files.readString(mpd.toPath()).replace("<Period", "<BaseURL>" + server + "</BaseURL><Period"));
        dashIsFetchedAndMerged(rig.base + "root.mpd");
    }

    private void dashIsFetchedAndMerged(String url) throws Exception {
        long id = add(url, null);
        // The plan stops at the Resolution step and waits there.
        rig.waitFor(id, "Resolution");
        assertEquals(Plan.Type_Mpd, Plan.getPlan(id).type);
        // the list's resolution step: one video and one audio Representation, taken without asking
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Taps the first row's action button; deliver then passes the resulting start to the
        // service.
        tapChild(list.findViewById(R.id.list), 0, R.id.action);
        rig.deliver();
        rig.waitFor(id, "Finish");
        String probe = ffprobe(rig.saved("video.mp4"));
        assertTrue(probe, probe.startsWith("video\naudio\n2.0"));
    }

    @Test
    public void emptyUrlIsRefusedAndAMissingFileFails() throws Exception {
        TestHost host = host();
        AtomicLong id = new AtomicLong();
        // The add screen opens with an empty url; the callback records the plan's id only after OK
        // succeeds.
        DownloadTasks.startWithOptions(host, new DownloadInfo(null, ""), true, true, info -> id.set(DownloadTasks.createAndStart(host, info)));
        AddDownloadActivity screen = started(host, AddDownloadActivity.class);
        rig.pickFolder(screen);
        DownloadRig.click(screen, "OK");
        // The empty url is refused on the screen itself with a toast, and the screen stays open.
        assertEquals("url is null", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.urlInput)).setText(rig.base + "missing.bin");
        ((EditText) screen.findViewById(R.id.fileNameInput)).setText("missing.bin");
        DownloadRig.click(screen, "OK");
        // Returning the result to the host runs its callback, which creates and starts the plan.
        returnResult(host, screen.getIntent(), screen);
        rig.deliver();
        rig.waitFor(id.get(), "Failed");
        // The server's 404 becomes the plan's remark.
        assertEquals("file not found 404", Plan.getPlan(id.get()).remark);
    }

    @Test
    public void startsForARunningOrGonePlanLeaveTheOthersAndEachNoticeOpensItsFile() throws Exception {
        rig.serves("one.bin", "one".getBytes(StandardCharsets.UTF_8));
        rig.serves("two.bin", "two".getBytes(StandardCharsets.UTF_8));
        // Holding /one.bin keeps that download running while the extra starts below arrive.
        rig.held.add("/one.bin");
        long one = add(rig.base + "one.bin", null);
        // a second Start for the running download, then one for a plan that is gone
        DownloadTasks.resume(rig.app, one);
        rig.deliver();
        assertFalse(shadowOf(rig.service.get()).isStoppedBySelf());
        // one + 100 names no plan; the service must keep running anyway.
        DownloadTasks.resume(rig.app, one + 100);
        rig.deliver();
        assertFalse(shadowOf(rig.service.get()).isStoppedBySelf());

        long two = add(rig.base + "two.bin", null);
        rig.waitFor(() -> "Finish".equals(Plan.getPlan(two).status));
        // Releasing the held path lets one finish after two.
        rig.held.remove("/one.bin");
        rig.waitFor(one, "Finish");
        // each completion notice keeps its own tap
        List<Notification> done = shadowOf(rig.app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Download Complete".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
        assertEquals(2, done.size());
        for (Notification notice : done) {
            // Both taps must still be live, with neither pending intent cancelled.
            assertFalse(shadowOf(notice.contentIntent).isCanceled());
        }
    }

    @Test
    public void liveStreamsEndOnceReconnectsBringNoData() throws Exception {
        // A one-second live timeout keeps the test short, since reconnects that bring no data end
        // the stream after it.
        DownloadTasks.setLiveTimeoutMillis(1000);
        rig.ffmpeg("-f lavfi -i testsrc=duration=1:size=64x64:rate=10 -c:v libx264 -f mpegts live/cam.ts");
        rig.ffmpeg("-f lavfi -i testsrc=duration=1:size=64x64:rate=10 -c:v libx264 -f flv live/cam.flv");
        long ts = add(rig.base + "live/cam.ts", null);
        long flv = add(rig.base + "live/cam.flv", null);
        assertEquals(Plan.Type_Ts_Live, Plan.getPlan(ts).type);
        assertEquals(Plan.Type_Flv_Live, Plan.getPlan(flv).type);
        // once each has its first stream, the server answers every reconnect with an empty body
        for (long id : new long[]{ts, flv}) {
            // Waits, per stream, for bytes in its task file before the sources are emptied.
            rig.waitFor(() -> new File(BaseDownloadTask.createTaskDir(rig.app, id) + "file").length() > 0);
        }
        // Emptied files answer every later reconnect with an empty body.
        Files.write(new File(rig.www, "live/cam.ts").toPath(), new byte[0]);
        Files.write(new File(rig.www, "live/cam.flv").toPath(), new byte[0]);
        rig.waitFor(() -> "Finish".equals(Plan.getPlan(ts).status));
        rig.waitFor(flv, "Finish");
    }

    @Test
    public void liveHlsWindowLongerThan32SegmentsFetchesEachOnce() throws Exception {
        // 0.1-second segments over 3.4 seconds give 34 segments, seg0 to seg33, which is more than
        // 32; -g 1 allows a cut at every frame.
        rig.ffmpeg("-f lavfi -i testsrc=duration=3.4:size=64x64:rate=10 -c:v libx264 -g 1"
                + " -f hls -hls_time 0.1 -hls_list_size 0 -hls_segment_filename win/seg%d.ts win/all.m3u8");
        String playlist = new String(Files.readAllBytes(new File(rig.www, "win/all.m3u8").toPath()), StandardCharsets.UTF_8);
        assertTrue(playlist.contains("seg33.ts"));
        // Served without its end tag, the playlist reads as live.
        rig.serves("win/index.m3u8", playlist.replace("#EXT-X-ENDLIST", "").getBytes(StandardCharsets.UTF_8));
        long id = add(rig.base + "win/index.m3u8", null);
        // At least five polls of the playlist mean the long window has been reread several times.
        rig.waitFor(() -> rig.requests.stream().filter("/win/index.m3u8 null"::equals).count() >= 5);
        assertEquals(Plan.Type_M3U8_Live, Plan.getPlan(id).type);
        DownloadTasks.finish(rig.app, id);
        rig.deliver();
        rig.waitFor(id, "Finish");
        // Across those rereads, the oldest segment is fetched only once.
        assertEquals(1, rig.requests.stream().filter("/win/seg0.ts null"::equals).count());
    }

    @Test
    public void segmentsOrPartsThatKeepFailingFailTheTask() throws Exception {
        rig.ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -c:v libx264 -g 10"
                + " -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename gap/seg%d.ts gap/index.m3u8");
        // The missing second segment fails on every try.
        new File(rig.www, "gap/seg1.ts").delete();
        long hls = add(rig.base + "gap/index.m3u8", null);
        rig.waitFor(hls, "Failed");
        assertEquals("fail to download " + rig.base + "gap/seg1.ts", Plan.getPlan(hls).remark);

        // a large file whose parts are gone once its length is read
        HttpServer server = server(exchange -> {
            boolean part = exchange.getRequestHeaders().containsKey("Range");
            // A plain request gets 200 with a 60 MiB length (60 << 20 = 62,914,560) and no body;
            // any Range request gets 404 with no body.
            exchange.sendResponseHeaders(part ? 404 : 200, part ? -1 : 60 << 20);
            exchange.close();
        });
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/large.bin";
            long parts = add(url, null);
            // That length makes the download parallel, so the failure comes from its parts.
            assertEquals(Plan.Type_Parallel, Plan.getPlan(parts).type);
            rig.waitFor(parts, "Failed");
            assertEquals("fail to download " + url, Plan.getPlan(parts).remark);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void resumeFromAServerThatIgnoresRangesStartsOver() throws Exception {
        byte[] data = new byte[4 * 1024 * 1024];
        new java.util.Random(2).nextBytes(data);
        // every request gets the whole file (200), slowly
        HttpServer server = server(exchange -> {
            // Every request gets the full length, whatever its Range header says.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes out in 32 KiB chunks with a 20 ms pause after each: 128 chunks,
                // about 2.6 s for the whole file.
                for (int off = 0; off < data.length; off += 32 * 1024) {
                    out.write(data, off, 32 * 1024);
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading (pause)
            }
        });
        try {
            long id = add("http://127.0.0.1:" + server.getAddress().getPort() + "/whole.bin", null);
            rig.waitFor(() -> Plan.getPlan(id).progress > 0);
            DownloadTasks.pause(rig.app, id);
            rig.deliver();
            rig.waitFor(() -> "download pause".equals(Plan.getPlan(id).remark));
            DownloadTasks.resume(rig.app, id);
            rig.deliver();
            rig.waitFor(id, "Finish");
            // The saved file must equal the data even though the resumed request got the file from
            // its start.
            assertArrayEquals(data, Files.readAllBytes(rig.saved("whole.bin").toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** A server of the test's own on loopback, for answers the rig's server does not give. */
    private static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        // A cached pool keeps one slow response from blocking the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Adds a download as the download list does: the add screen, then the service. */
    private long add(String url, java.util.function.Consumer<AddDownloadActivity> check) throws Exception {
        TestHost host = host();
        AtomicLong id = new AtomicLong();
        // The callback runs when the add screen's result comes back, creating the plan and
        // recording its id.
        DownloadTasks.startWithOptions(host, new DownloadInfo(null, url), true, true, info -> id.set(DownloadTasks.createAndStart(host, info)));
        // The rig drives the add screen, passing it to check, and confirms; the id is read only
        // after that.
        rig.confirmAdd(host, check);
        return id.get();
    }

    /** The stream types and the duration of a media file. */
    private static String ffprobe(File file) throws Exception {
        // csv=p=0 drops section names, so each value sits on its own line; stderr is merged, so
        // ffprobe errors show in the assertion messages.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type",
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
