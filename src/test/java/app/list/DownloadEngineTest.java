package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.BaseDownloadTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.activities.AddDownloadActivity;
import app.base.TestApp;
import app.base.TestHost;
import app.browser.menu.ScriptStore;
import app.download.task.DownloadTasks;
import app.download2.DownloadConfig;
import app.download2.LockedDownloadConfig;

/**
 * Downloads added as the download list adds them (the add screen, then the service), against a
 * local HTTP server; results are saved into a document folder the user picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DownloadEngineTest {
    private static final String AUTHORITY = "app.test.documents";
    private static final Uri FOLDER = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "saved");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File www;
    private HttpServer server;
    private String base;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private long liveStart;
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // what the app's start installs for an unpaid user (AppBootstrap.setupLiveFilter)
        DownloadTasks.setListener(new LockedDownloadConfig(url -> ScriptStore.isFlvLive(app, url), url -> ScriptStore.isTsLive(app, url)));
        www = tmp.newFolder("www");
        Folder.root = tmp.getRoot();
        tmp.newFolder("saved");
        Robolectric.buildContentProvider(Folder.class).create(AUTHORITY);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void plainDownloadPausesAndResumes() throws Exception {
        byte[] data = new byte[3 * 1024 * 1024];
        new java.util.Random(1).nextBytes(data);
        File source = new File(www, "slow/file.bin");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), data);

        long id = add(base + "slow/file.bin", null);
        // the service's tick stores the progress while the file comes in
        waitFor(() -> Plan.getPlan(id).progress > 0);
        DownloadTasks.pause(app, id);
        deliver();
        waitFor(() -> "download pause".equals(Plan.getPlan(id).remark));
        long partial = new File(BaseDownloadTask.createTaskDir(app, id) + "file").length();
        assertTrue(partial > 0 && partial < data.length);

        DownloadTasks.resume(app, id);
        deliver();
        waitFor(id, "Finish");
        assertTrue(requests.contains("/slow/file.bin bytes=" + partial + "-"));
        assertArrayEquals(data, Files.readAllBytes(saved("file.bin").toPath()));
        // the completion notice, whose tap opens the file
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Download Complete".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    @Test
    public void largeFileIsFetchedInPartsAndJoined() throws Exception {
        // 10 ranges of 5 MiB + 1 bytes; the last one ends on the file's last byte
        File source = new File(www, "big.bin");
        byte[] block = new byte[251 * 4096];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (i % 251);
        }
        try (OutputStream out = Files.newOutputStream(source.toPath())) {
            long left = 10 * (5 * 1024 * 1024 + 1L);
            for (; left > 0; left -= block.length) {
                out.write(block, 0, (int) Math.min(left, block.length));
            }
        }
        long id = add(base + "big.bin", screen -> assertTrue(((SwitchCompat) screen.findViewById(R.id.parallelSwitch)).isChecked()));
        assertEquals(Plan.Type_Parallel, Plan.getPlan(id).type);
        waitFor(id, "Finish");
        assertEquals(-1, Files.mismatch(source.toPath(), saved("big.bin").toPath()));
    }

    @Test
    public void hlsPlaylistIsMergedIntoOneVideo() throws Exception {
        ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f hls -hls_time 1 -hls_playlist_type vod -hls_segment_filename hls/seg%d.ts hls/index.m3u8");
        long id = add(base + "hls/index.m3u8", null);
        waitFor(id, "Finish");
        assertEquals(Plan.Type_M3U8, Plan.getPlan(id).type);
        String probe = ffprobe(saved("video.mp4"));
        assertTrue(probe, probe.startsWith("video\naudio\n2.0"));
    }

    @Test
    public void encryptedHlsNeedsProThenDecrypts() throws Exception {
        ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f hls -hls_time 1 -hls_playlist_type vod -start_number 3 -hls_segment_filename aes/plain%d.ts aes/plain.m3u8");
        // AES-128 segments without an IV in the playlist: each one's IV is its media sequence number
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(www, "aes/key.bin").toPath(), key);
        for (int seq = 3; seq <= 4; seq++) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            iv[15] = (byte) seq;
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            Files.write(new File(www, "aes/enc" + seq + ".ts").toPath(), cipher.doFinal(Files.readAllBytes(new File(www, "aes/plain" + seq + ".ts").toPath())));
        }
        String playlist = new String(Files.readAllBytes(new File(www, "aes/plain.m3u8").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(www, "aes/enc.m3u8").toPath(), playlist.replace("plain", "enc")
                .replace("#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"").getBytes(StandardCharsets.UTF_8));

        long id = add(base + "aes/enc.m3u8", null);
        waitFor(id, "Failed");
        assertEquals("only pro version allow to download encrypted m3u8", Plan.getPlan(id).remark);

        // paid: what the app's start installs for a pro user
        DownloadTasks.setListener(new DownloadConfig(url -> ScriptStore.isFlvLive(app, url), url -> ScriptStore.isTsLive(app, url)));
        DownloadTasks.resume(app, id);
        deliver();
        waitFor(id, "Finish");
        ffmpeg("-i aes/plain.m3u8 -c copy plain.mp4");
        assertEquals(-1, Files.mismatch(new File(www, "plain.mp4").toPath(), saved("video.mp4").toPath()));
    }

    @Test
    public void liveHlsIsRecordedUntilFinished() throws Exception {
        ffmpeg("-f lavfi -i testsrc=duration=8:size=64x64:rate=10 -c:v libx264 -g 10"
                + " -f hls -hls_time 1 -hls_list_size 0 -hls_segment_filename live/seg%d.ts live/all.m3u8");
        long id = add(base + "live.m3u8", null);
        waitFor(() -> requests.contains("/live/seg3.ts null"));
        assertEquals(Plan.Type_M3U8_Live, Plan.getPlan(id).type);
        DownloadTasks.finish(app, id);
        deliver();
        waitFor(id, "Finish");
        String probe = ffprobe(saved("video.mp4"));
        assertTrue(probe, probe.startsWith("video\n") && Double.parseDouble(probe.split("\n")[1]) >= 3);
    }

    @Test
    public void dashRepresentationsAreFetchedAndMerged() throws Exception {
        ffmpeg("-f lavfi -i testsrc=duration=2:size=64x64:rate=10 -f lavfi -i sine=duration=2 -c:v libx264 -g 10 -c:a aac"
                + " -f dash -seg_duration 1 dash/manifest.mpd");
        long id = add(base + "dash/manifest.mpd", null);
        waitFor(id, "Resolution");
        assertEquals(Plan.Type_Mpd, Plan.getPlan(id).type);
        // the list's resolution step: one video and one audio Representation
        Plan plan = Plan.getPlan(id);
        MPDResolutionInfo choice = new MPDResolutionInfo();
        choice.videoId = "0";
        choice.audioId = "1";
        plan.setExtralMPDResolutionInfo(choice);
        Plan.updateExtral(id, plan.extral);
        DownloadTasks.resume(app, id);
        deliver();
        waitFor(id, "Finish");
        String probe = ffprobe(saved("video.mp4"));
        assertTrue(probe, probe.startsWith("video\naudio\n2.0"));
    }

    @Test
    public void emptyUrlIsRefusedAndAMissingFileFails() throws Exception {
        TestHost host = host();
        AtomicLong id = new AtomicLong();
        DownloadTasks.startWithOptions(host, new DownloadInfo(null, ""), true, true, info -> id.set(DownloadTasks.createAndStart(host, info)));
        AddDownloadActivity screen = started(host, AddDownloadActivity.class);
        pickFolder(screen);
        click(screen, "OK");
        assertEquals("url is null", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.urlInput)).setText(base + "missing.bin");
        ((EditText) screen.findViewById(R.id.fileNameInput)).setText("missing.bin");
        click(screen, "OK");
        returnResult(host, screen.getIntent(), screen);
        deliver();
        waitFor(id.get(), "Failed");
        assertEquals("file not found 404", Plan.getPlan(id.get()).remark);
    }

    /**
     * Adds a download as the download list does: the add screen fills in the name, the user picks
     * the save folder (check runs on the filled screen) and taps OK; the service gets the task.
     */
    private long add(String url, java.util.function.Consumer<AddDownloadActivity> check) throws Exception {
        TestHost host = host();
        AtomicLong id = new AtomicLong();
        DownloadTasks.startWithOptions(host, new DownloadInfo(null, url), true, true, info -> id.set(DownloadTasks.createAndStart(host, info)));
        AddDownloadActivity screen = started(host, AddDownloadActivity.class);
        EditText name = screen.findViewById(R.id.fileNameInput);
        waitFor(() -> name.getText().length() > 0);
        pickFolder(screen);
        if (check != null) {
            check.accept(screen);
        }
        click(screen, "OK");
        waitFor(screen::isFinishing);
        returnResult(host, screen.getIntent(), screen);
        deliver();
        return id.get();
    }

    private void pickFolder(AddDownloadActivity screen) {
        screen.findViewById(R.id.locationView).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FOLDER));
        idle();
        assertEquals("saved", ((TextView) screen.findViewById(R.id.locationView)).getText().toString());
    }

    private static void click(Activity screen, String label) {
        List<View> views = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        idle();
    }

    /** Runs the service the app's start intents target, as the system would. */
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Waits for a task to reach a status and the service to let it go. */
    private void waitFor(long id, String status) throws InterruptedException {
        waitFor(() -> status.equals(Plan.getPlan(id).status) && shadowOf(service.get()).isStoppedBySelf());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1200);
            Thread.sleep(50);
            idle();
        }
    }

    private File saved(String name) {
        return new File(tmp.getRoot(), "saved/" + name);
    }

    private void ffmpeg(String args) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-y"));
        command.addAll(List.of(args.split(" ")));
        for (String arg : command) {
            if (arg.contains("/") && !arg.contains("=")) {
                new File(www, arg).getParentFile().mkdirs();
            }
        }
        Process process = new ProcessBuilder(command).directory(www).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /** The stream types and the duration of a media file. */
    private static String ffprobe(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type",
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Files under www with byte ranges; /slow/ ones trickle out. /live.m3u8 is a live playlist of
     * the last 3 of live/seg*.ts, one more each second.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        byte[] body;
        int status = 200;
        if (path.equals("/live.m3u8")) {
            liveStart = liveStart == 0 ? System.currentTimeMillis() : liveStart;
            int first = (int) Math.min((System.currentTimeMillis() - liveStart) / 1000, 5);
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (int i = first; i < first + 3; i++) {
                sb.append("#EXTINF:1.0,\nlive/seg").append(i).append(".ts\n");
            }
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(www, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            if (range != null) {
                String[] bounds = range.substring(6).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                if (start >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                body = java.util.Arrays.copyOfRange(body, start, end + 1);
                status = 206;
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int off = 0; off < body.length; off += 32 * 1024) {
                out.write(body, off, Math.min(32 * 1024, body.length - off));
                if (path.startsWith("/slow/")) {
                    sleep(20);
                }
            }
        } catch (IOException e) {
            // the client stopped reading (pause)
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A document folder (tree) over files under root, answering what DocumentFile asks; document
     * ids are paths relative to root.
     */
    public static class Folder extends ContentProvider {
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            if (uri.getPath().endsWith("/children")) {
                for (String name : new File(root, id).list()) {
                    row(cursor, id + "/" + name);
                }
            } else if (new File(root, id).exists()) {
                row(cursor, id);
            }
            return cursor;
        }

        private void row(MatrixCursor cursor, String id) {
            File file = new File(root, id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, file.length());
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = new File(root, id);
            try {
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
