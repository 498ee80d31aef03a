/*
 * Sets up, as a JUnit rule over a temporary folder, what the download tests run against: before()
 * installs the live filter, makes the www and saved folders, registers the Folder provider over
 * the temporary root and starts a loopback HTTP server whose handler serve() answers from www, and
 * after() stops the server before the folder is removed. A test drives the add screen through
 * confirmAdd, which answers the folder picker with the provider's tree URI, and deliver() hands
 * each started service intent to one DownloadService controller, reused until the service stops
 * itself. waitFor polls with a timeout, calling idle() between tries so main-thread work posted by
 * the download moves on. Server threads and the test thread share requests and held: tests read
 * requests to see what was fetched and add paths to held to stall a response after its headers.
 */
package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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

import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.Plan;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.R;
import app.activities.AddDownloadActivity;
import app.browser.menu.ScriptStore;
import app.download.task.DownloadTasks;
import app.download2.LockedDownloadConfig;

/**
 * What the download tests stand on: a local HTTP server over the files in www, a document folder
 * ("saved") the user picks to save into, the download service run as the system runs it, and the
 * add screen filled in as a user does.
 */
public class DownloadRig extends TemporaryFolder {
    /**
     * AUTHORITY is the one passed to buildContentProvider in before(), so FOLDER resolves to
     * Folder; its document id "saved" is the path, relative to the root, of the folder made there.
     */
    static final String AUTHORITY = "app.test.documents";
    static final Uri FOLDER = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "saved");

    Application app;
    File www;
    String base;
    /**
     * One entry per request, "path range", so a plain fetch reads like "/hls/seg1.ts null";
     * synchronized because server threads add while the test thread reads.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Paths whose response body waits after the headers until the test removes them.
     */
    final Set<String> held = ConcurrentHashMap.newKeySet();
    ServiceController<DownloadService> service;
    private HttpServer server;
    /**
     * Time of the first live playlist request; 0 until then.
     */
    private long liveStart;
    /**
     * Counts up across deliveries, like the start ids the system passes to onStartCommand.
     */
    private int startId;

    @Override
    protected void before() throws Throwable {
        // Must run first: newFolder and getRoot need the temporary root it creates.
        super.before();
        app = RuntimeEnvironment.getApplication();
        // what the app's start installs for an unpaid user (AppBootstrap.setupLiveFilter)
        DownloadTasks.setListener(new LockedDownloadConfig(url -> ScriptStore.isFlvLive(app, url), url -> ScriptStore.isTsLive(app, url)));
        www = newFolder("www");
        // Folder.root is static and set before the provider is created, so its document ids
        // resolve under this test's root.
        Folder.root = getRoot();
        newFolder("saved");
        Robolectric.buildContentProvider(Folder.class).create(AUTHORITY);
        // Port 0 takes any free port, which is read back into base; the cached pool keeps a held
        // or slow response from blocking other requests.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    protected void after() {
        // Stops the server before super.after() deletes the folder it serves from.
        server.stop(0);
        super.after();
    }

    /**
     * The add screen the host started: it fills in the name, the user picks the save folder
     * (check runs on the filled screen) and taps OK; the host gets the result and the service the
     * task.
     */
    void confirmAdd(Activity host, Consumer<AddDownloadActivity> check) throws Exception {
        AddDownloadActivity screen = started(host, AddDownloadActivity.class);
        EditText name = screen.findViewById(R.id.fileNameInput);
        // The name is filled in asynchronously, so polling is needed before the folder pick and
        // OK.
        waitFor(() -> name.getText().length() > 0);
        pickFolder(screen);
        if (check != null) {
            check.accept(screen);
        }
        click(screen, "OK");
        waitFor(screen::isFinishing);
        // The host gets the result first; deliver() then runs the service starts the OK queued.
        returnResult(host, screen.getIntent(), screen);
        deliver();
    }

    void pickFolder(AddDownloadActivity screen) {
        screen.findViewById(R.id.locationView).performClick();
        // Clicking the location must start the system's tree picker; the test answers it with
        // FOLDER as the picker would.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(FOLDER));
        idle();
        // The label shows the display name Folder.row gives the tree's root document.
        assertEquals("saved", ((TextView) screen.findViewById(R.id.locationView)).getText().toString());
    }

    static void click(Activity screen, String label) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first match in tree order is clicked, and none throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        idle();
    }

    /** Runs the service the app's start intents target, as the system would. */
    void deliver() {
        // Drains every pending start intent; a new controller, with onCreate, is built only when
        // there is none or the last one stopped itself, otherwise the running instance takes the
        // next start, as the system keeps a live service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Waits for a task to reach a status and the service to let it go. */
    void waitFor(long id, String status) throws InterruptedException {
        // Both conditions, so the test goes on only after the service has also finished with the
        // task.
        waitFor(() -> status.equals(Plan.getPlan(id).status) && shadowOf(service.get()).isStoppedBySelf());
    }

    void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1200 tries at 50 ms each, about a minute plus idle time, before failing with "timed
        // out".
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1200);
            Thread.sleep(50);
            idle();
        }
    }

    File saved(String name) {
        // Where the provider put a document created in the picked folder.
        return new File(getRoot(), "saved/" + name);
    }

    /**
     * Served afterwards at base + path; parent folders are made first so nested paths work.
     */
    File serves(String path, byte[] data) throws IOException {
        File file = new File(www, path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), data).toFile();
    }

    /** Runs ffmpeg in www, making the folders its output paths name. */
    void ffmpeg(String args) throws Exception {
        // Arguments split on single spaces, so none may contain a space; -y lets a rerun overwrite
        // and -v error keeps ffmpeg quiet unless something fails.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-v", "error", "-y"));
        command.addAll(List.of(args.split(" ")));
        for (String arg : command) {
            // An argument with "/" and no "=" counts as an output path: "hls/seg%d.ts" makes
            // www/hls, while a filter spec such as "testsrc=duration=2:..." is skipped.
            if (arg.contains("/") && !arg.contains("=")) {
                new File(www, arg).getParentFile().mkdirs();
            }
        }
        // Runs in www so relative outputs land where serve() reads; inherited IO puts ffmpeg's
        // errors in the test output, and a nonzero exit fails the test.
        Process process = new ProcessBuilder(command).directory(www).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /**
     * Files under www with byte ranges; /slow/ ones trickle out, held ones wait after the headers
     * until let go.
     * /live/index.m3u8 is a live playlist of the last 3 of live/seg*.ts, one more each second.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Recorded before any answer, so 404 and 416 requests show up too.
        requests.add(path + " " + range);
        byte[] body;
        int status = 200;
        if (path.equals("/live/index.m3u8")) {
            // The clock starts at the first playlist request.
            liveStart = liveStart == 0 ? System.currentTimeMillis() : liveStart;
            // Seconds since then, capped at 5: at 2.5 s first is 2 and seg2 to seg4 are listed
            // with media sequence 2; from 5 s on the list stays seg5 to seg7, and it never carries
            // an end tag.
            int first = (int) Math.min((System.currentTimeMillis() - liveStart) / 1000, 5);
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (int i = first; i < first + 3; i++) {
                sb.append("#EXTINF:1.0,\nseg").append(i).append(".ts\n");
            }
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(www, path);
            if (!file.isFile()) {
                // -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            if (range != null) {
                // substring(6) skips "bytes="; the -1 limit keeps the trailing empty part, so
                // "bytes=100-" gives ["100", ""] and end becomes the last byte.
                String[] bounds = range.substring(6).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                // The end is clamped to the file: for 1000 bytes, "bytes=900-1999" gives
                // Content-Range bytes 900-999/1000 and a 100-byte 206 body.
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                // A start at or past the end is unsatisfiable, answered 416.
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
        // Headers go out with the exact length before the hold, so the client sees the response
        // begin while the body waits.
        exchange.sendResponseHeaders(status, body.length);
        while (held.contains(path)) {
            sleep(20);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // 32 KiB per write; on /slow/ paths each write is followed by 20 ms, so a 6 MiB file
            // takes 192 writes, about 3.8 s.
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

    /**
     * Restores the interrupt flag instead of throwing, so serve() carries on.
     */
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
        /**
         * Set by the rig's before(); every document id is a path relative to it.
         */
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // For a children URI the id is the parent's, whose entries each become a row as
            // id/name; otherwise one row if the file exists, else an empty cursor.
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
            // MatrixCursor's row builder skips columns the projection lacks, so all five can be
            // added whatever was asked; folders allow creating, files allow writing and deleting.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                    .add(Document.COLUMN_SIZE, file.length());
        }

        /** Creates a document in a folder, or deletes one. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract's createDocument and deleteDocument reach the provider through
            // call() with these extras.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            if (method.endsWith("deleteDocument")) {
                new File(root, DocumentsContract.getDocumentId(uri)).delete();
                return null;
            }
            // The new id is parent id + "/" + display name: "file.bin" in "saved" becomes
            // "saved/file.bin", under the same tree URI.
            String id = DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File file = new File(root, id);
            try {
                // The MIME type chooses folder or file; a name that already exists fails creation
                // and returns null, so no unique name is made.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "w" or "rw", is parsed into open flags on the file under
            // root.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations report nothing found or changed.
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
