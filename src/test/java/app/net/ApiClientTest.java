/*
 * Runs ApiClient against a loopback HttpServer with four canned paths. Each handler records the
 * request's body, its effective method and its Sid header into seen, so a test can check what the
 * client sent once a callback or toast shows up. setUp builds the server and a themed activity.
 * tearDown stops the server and clears the static header provider and sign-in callback, so no test
 * inherits another's hooks.
 */
package app.net;

import static app.base.Screens.await;
import static org.junit.Assert.*;

import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.base.TestApp;
import http.ApiResult;
import http.JsonCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ApiClientTest {

    private HttpServer server;

    /**
     * A concurrent map because handlers write from server threads while the test thread reads.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    private String base;

    private AppCompatActivity activity;

    /** Each path answers with its HTTP status and body. */
    private void answer(String path, int status, String body) {
        // Entries are keyed by path plus a part name, for example "/ok body", "/ok method" and
        // "/ok Sid".
        server.createContext(path, exchange -> {
            seen.put(path + " body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // the method asked for: a DELETE goes as a POST that names it in the override header
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            seen.put(path + " method", override != null ? override : exchange.getRequestMethod());
            String sid = exchange.getRequestHeaders().getFirst("Sid");
            // Stored only when the header was sent, so a missing key means no Sid header.
            if (sid != null) seen.put(path + " Sid", sid);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The status and exact length are sent as given, even for 401 and 500.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/ok" succeeds with data; "/refused" is HTTP 200 but app code 3 with a message;
        // "/signin" answers 401; "/broken" answers 500 with a body that is not JSON.
        answer("/ok", 200, "{\"code\":0,\"data\":{\"canPush\":true}}");
        answer("/refused", 200, "{\"code\":3,\"msg\":\"order not found\"}");
        answer("/signin", 401, "{}");
        answer("/broken", 500, "boom");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(app.R.style.AppTheme);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ApiClient.setHeaderProvider(null);
        ApiClient.setSignInCallback(null);
    }

    @Test
    public void signedRequestWithProviderHeaders() throws Exception {
        // The provider is asked to fill the headers of each request; here it always adds Sid.
        ApiClient.setHeaderProvider(headers -> headers.put("Sid", "sid-42"));
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        JSONObject body = new JSONObject();
        body.put("email", "me@mail.example");
        // onSuccess receives the reply's "data" object, which is why canPush is read directly from
        // it below.
        ApiClient.sendRequestPutDefault(activity, base + "/ok", body, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                reply.set(data);
            }
        });
        await(() -> reply.get() != null);

        assertTrue(reply.get().getBooleanValue("canPush"));
        assertEquals("PUT", seen.get("/ok method"));
        assertEquals("sid-42", seen.get("/ok Sid"));
        JSONObject sent = JSON.parseObject(seen.get("/ok body"));
        assertEquals("me@mail.example", sent.getString("email"));
        // The signature is dot-separated; its first part is URL-safe Base64 of a JSON object,
        // which is decoded here to check the package name and that the timestamp falls within the
        // last minute.
        String payload = new String(Base64.decode(sent.getString("signature").split("\\.")[0], Base64.URL_SAFE), StandardCharsets.UTF_8);
        JSONObject signed = JSON.parseObject(payload);
        assertEquals(activity.getPackageName(), signed.getString("packageName"));
        assertTrue(System.currentTimeMillis() - signed.getLongValue("timestamp") < 60_000);
    }

    @Test
    public void failuresReachTheErrorHandlers() throws Exception {
        JsonCallback never = new JsonCallback() {
            @Override
            public void onSuccess(JSONObject data, int code) {
                fail("no success expected");
            }
        };
        // The same plain ApiResult goes to each call below; each failure is observed through the
        // toast it produces.
        ApiResult quiet = new ApiResult();
        ApiClient.sendRequestPost(activity, base + "/refused", null, quiet, never);
        // A nonzero app code in an HTTP 200 reply shows the server's msg as the toast.
        await(() -> "order not found".equals(ShadowToast.getTextOfLatestToast()));

        ApiClient.sendRequestPost(activity, base + "/broken", null, quiet, never);
        // A 500 with a body that is not JSON gives the fixed "system exception" toast.
        await(() -> "system exception".equals(ShadowToast.getTextOfLatestToast()));

        AtomicReference<Object> signIn = new AtomicReference<>();
        ApiClient.setSignInCallback(signIn::set);
        // The server sees DELETE for sendRequest, and the 401 reply hands the calling activity to
        // the sign-in callback.
        ApiClient.sendRequest(activity, base + "/signin", null, quiet, never);
        await(() -> signIn.get() == activity);
        assertEquals("DELETE", seen.get("/signin method"));
        assertTrue(seen.get("/signin body").contains("signature"));

        // Port 1 on loopback has no listener here, so the connection fails and the "request
        // failed" toast appears.
        ApiClient.sendRequestPost(activity, "http://127.0.0.1:1/none", null, quiet, never);
        await(() -> "request failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
