// Stand-in for the app's push server (ApiClient.SOCKET_URL, wss://www.appvendor.example/ws/signin/v1), part of
// the backend stand-in (Backend): keeps the socket of each signed-in device and sends it PushMessage bodies.
package backend;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

class PushServer extends WebSocketServer {

    private final Backend backend;

    private final CountDownLatch started = new CountDownLatch(1);

    private volatile Exception failure;

    // open socket -> its device {id, app, systemType, deviceName}; the socket's attachment is its sid
    private final Map<WebSocket, JSONObject> sockets = new ConcurrentHashMap<>();

    private final AtomicInteger ids = new AtomicInteger();

    PushServer(Backend backend, InetSocketAddress address, SSLContext ssl) {
        super(address);
        this.backend = backend;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
            throw new IllegalStateException("push socket did not start", failure);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Only a signed-in device (a known sid) stays connected. */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String sid = query.get("sid");
        if (!"/ws/signin/v1".equals(uri.getPath()) || sid == null || !backend.sessions.containsKey(sid)) {
            conn.close(CloseFrame.POLICY_VALIDATION, "sign in required");
            return;
        }
        JSONObject device = new JSONObject();
        device.put("id", String.valueOf(ids.incrementAndGet()));
        device.put("app", query.get("app"));
        device.put("systemType", query.get("systemType"));
        device.put("deviceName", query.get("deviceName"));
        conn.setAttachment(sid);
        sockets.put(conn, device);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sockets.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // "1" is PushClient's heartbeat; nothing else is sent
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    private boolean owns(Backend.Account account, WebSocket conn) {
        String sid = conn.getAttachment();
        return sid != null && backend.sessions.get(sid) == account;
    }

    /** The account's connected devices. */
    JSONArray clients(Backend.Account account) {
        JSONArray list = new JSONArray();
        sockets.forEach((conn, device) -> {
            if (owns(account, conn)) {
                list.add(device);
            }
        });
        return list;
    }

    /** Sends the text to one of the account's devices as the PushMessage body MainActivity reads. */
    void sendContent(Backend.Account account, String clientId, String content) {
        for (Map.Entry<WebSocket, JSONObject> entry : sockets.entrySet()) {
            if (entry.getValue().getString("id").equals(clientId) && owns(account, entry.getKey())) {
                JSONObject extral = new JSONObject();
                extral.put("action", "/push/content");
                extral.put("actionData", content);
                JSONObject message = new JSONObject();
                message.put("extral", extral);
                entry.getKey().send(message.toJSONString());
                return;
            }
        }
        throw new Backend.Refusal(1, "device is offline");
    }
}
