/*
 * Loads a local page in the app's main activity, then hands the media list screen one video and
 * one image in the map shape the extract's callback uses, and checks the tab labels count them. A
 * loopback HttpServer holds every reply on a latch. While the latch holds, the video row has no
 * size yet; once it is released, the test checks the row again after the size probe's reply. Only
 * then does it tap the row's download button and check that the add-download screen opens with the
 * clip's URL filled in.
 */
package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tincat.browser.Browser;
import com.jalriro.tincat.component.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import app.activities.AddDownloadActivity;

/** The media a page holds, as the extract hands them to the media list. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {

    /**
     * Wraps one URL as a single-entry array of objects with a "url" key, the shape each media kind
     * takes in the map given to MediaListActivity.start.
     */
    private static JSONArray media(String url) {
        JSONArray list = new JSONArray();
        list.add(new JSONObject().fluentPut("url", url));
        return list;
    }

    @Test
    public void pageVideoAndImageListedAndAVideoDownloadStarts() throws Exception {
        // Stays at 1 until the test counts it down, so every request to the server waits in the
        // handler; this is what keeps the video row without a size for the first hasSize
        // assertion.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            byte[] body = new byte[2048];
            // The type is chosen by path suffix only: "/pic.png" gets image/png, while "/clip.mp4"
            // and also "/page.html" get video/mp4.
            exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".png") ? "image/png" : "video/mp4");
            // For HEAD the length argument -1 sends headers with no body; any other method gets
            // the full 2048 bytes.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!exchange.getRequestMethod().equals("HEAD")) out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/page.html"))).setup().get();
            // A second of main-looper time lets the page load start so the browser has a current
            // tab and page before getCurrTab is called.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Browser browser = main.findViewById(R.id.browser);
            JSONObject medias = new JSONObject()
                    .fluentPut("video", media(base + "/clip.mp4"))
                    .fluentPut("fuzzyVideo", new JSONArray())
                    .fluentPut("audio", new JSONArray())
                    .fluentPut("img", media(base + "/pic.png"));
            // as the extract's callback hands them on
            MediaListActivity.start(main, "Clip", base + "/page.html", medias, browser.getCurrTab().getCurrPage().getWebView());
            MediaListActivity list = started(main, MediaListActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TabLayout tabs = list.findViewById(R.id.tab_layout);
            // Tab 0 holds video and tab 2 images, each label carrying its entry count; tab 1 is
            // not checked.
            assertEquals("Video (1)", tabs.getTabAt(0).getText().toString());
            assertEquals("Image (1)", tabs.getTabAt(2).getText().toString());

            JViewPager pager = list.findViewById(R.id.view_pager);
            JListView videos = pager.getAdapter().getItem(0).getView().findViewById(R.id.media_list_list_view);
            // the probe finds the file's size off the main thread; the row changes on the main
            // thread only, where the list reads it
            answer.countDown();
            // This second of real time passes without idling the main looper, so a size the probe
            // has found cannot yet have reached the row; hasSize still being false shows the
            // update waits for the main thread.
            Thread.sleep(1000);
            assertFalse(videos.getAdapter().getItem(0).data.getBooleanValue("hasSize"));
            // Now the main thread runs and the row picks up the size.
            await(() -> videos.getAdapter().getItem(0).data.getBooleanValue("hasSize"));
            // Clicks the download button inside row 0 of the video list, not the row itself.
            tapChild(videos, 0, R.id.media_download);
            AddDownloadActivity add = started(list, AddDownloadActivity.class);
            assertEquals(base + "/clip.mp4", ((EditText) add.findViewById(R.id.urlInput)).getText().toString());
        } finally {
            // In finally so a failed assertion still frees the port; stop(0) closes without
            // waiting for open exchanges.
            server.stop(0);
        }
    }
}
