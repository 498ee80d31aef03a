/*
 * Exercises screens that fetch from the local Backend. The backend is started before each test
 * with a fresh TestHost, and stopped after it. After each test the shared ApiClient header
 * provider is also reset, so a session id cannot carry into the next test. One test picks an
 * engine from the server's list and saves it. The other signs in for a session id and connects a
 * websocket client as a TV under that session. It then sends a url from the send screen and waits
 * for the message to arrive.
 */
package app.list;

import static app.base.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.tincat.entity.SearchEngine;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.base.TestApp;
import app.base.TestHost;
import app.net.ApiClient;
import backend.Backend;
import http.ApiResult;
import http.JsonCallback;

/** The list screens that talk to the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BackendScreensTest {

    private final Backend backend = new Backend();

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        backend.start();
        host = host();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        ApiClient.setHeaderProvider(null);
    }

    @Test
    public void searchEngineChosenFromTheServerList() throws Exception {
        // Start with index 0, then build the screen from the intent it fired.
        SearchEngineEditActivity.start(host, 0);
        SearchEngineEditActivity edit = started(host, SearchEngineEditActivity.class);
        // Calls the button's click handler directly with a null view.
        edit.searchEngineList(null);
        SearchEngineChooserActivity chooser = started(edit, SearchEngineChooserActivity.class);
        JListView list = chooser.findViewById(R.id.list);
        // The list fills from a background fetch, so the test waits for at least four rows before
        // tapping the fourth.
        await(() -> list.getAdapter().getCount() > 3);
        tap(list, 3);
        // Hands the chooser's result to the edit screen that started it; idle then runs the
        // handler, which fills the title field.
        shadowOf(edit).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        assertEquals("Startpage", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        edit.save(null);
        // The saved engine is the first in the stored list, with its ${keyword} placeholder kept
        // as is.
        assertEquals("https://www.startpage.com/do/search?q=${keyword}", SearchEngine.getList().get(0).url);
    }

    @Test
    public void contentSentToAConnectedDevice() throws Exception {
        AtomicReference<String> sid = new AtomicReference<>();
        JSONObject account = new JSONObject();
        account.put("account", "me@mail.example");
        // Signs in on the backend; the callback runs on a background reply, so await polls until
        // the session id arrives.
        ApiClient.sendRequestPost(host, "https://api.backend.example/user/v1/account/signin", account, new ApiResult(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                sid.set(data.getString("sid"));
            }
        });
        await(() -> sid.get() != null);
        // Every later request carries the session id as a Sid header, which the device list and
        // the send call rely on.
        ApiClient.setHeaderProvider(headers -> headers.put("Sid", sid.get()));
        AtomicReference<String> pushed = new AtomicReference<>();
        // Builds the socket url from the app's template by filling in the session id and device
        // name and swapping android for tv.
        WebSocketClient tv = new WebSocketClient(new URI(ApiClient.SOCKET_URL.replace("${sid}", sid.get()).replace("android", "tv").replace("${deviceName}", "TV"))) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { pushed.set(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        // Blocks until the socket is open, so the device is registered before the send screen asks
        // for the list.
        assertTrue(tv.connectBlocking());

        SendContentActivity.launch(host, "https://news.example/story");
        SendContentActivity screen = started(host, SendContentActivity.class);
        JRecyclerView devices = screen.findViewById(R.id.deviceList);
        // Exactly one device, the socket client, must be listed.
        await(() -> devices.getAdapter().getItemCount() == 1);
        assertEquals("TV", devices.getAdapter().getItems().get(0).data.getString("deviceName"));
        row(devices, 0).performClick();
        // Success needs both the pushed message and the exact toast text.
        await(() -> pushed.get() != null && "send sucess".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pushed.get().contains("https://news.example/story"));
        tv.closeBlocking();
    }
}
