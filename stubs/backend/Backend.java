// Stand-in for the app's own backend, the *.example hosts in src (not reachable here): an HTTPS server
// (JDK HttpsServer) for the API and the files the remote config names, and the push socket (PushServer).
// Sign-in and billing are plain: any sign-in gets an account with a sid, no order is ever paid, no
// account is pro. State is kept in memory. Start: see README.md, "Backend stand-in".
package backend;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    // the key of com.jalriro.common.util.SignatureUtil: the server side of the same HMAC
    private static final byte[] KEY = "tincat-request-signature".getBytes(StandardCharsets.UTF_8);

    private static final String PACKAGE = "com.jalriro.tincat";

    // a signature older or newer than this is refused
    private static final long MAX_AGE = 10 * 60 * 1000;

    /** One signed-in account: its bookmark snapshot and its orders. */
    static class Account {
        final String name;
        long version;
        String snapshot = "[]";
        JSONArray orders;

        Account(String name, JSONArray orders) {
            this.name = name;
            this.orders = orders;
        }
    }

    /** A refused request: the reply's code and msg. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final Path data = Path.of(System.getProperty("backend.data", "stubs/backend/data"));

    final Map<String, Account> accounts = new ConcurrentHashMap<>();

    // sid -> account
    final Map<String, Account> sessions = new ConcurrentHashMap<>();

    // scanned sign-in token -> the account that allowed it
    final Map<String, String> allowedTokens = new ConcurrentHashMap<>();

    private HttpsServer https;

    private PushServer push;

    public static void main(String[] args) throws Exception {
        new Backend().start();
        System.out.println("backend stand-in: https on api.backend.example:443, wss on www.appvendor.example:443");
    }

    /** Binds both servers on port 443 at the addresses the hosts file gives their host names. */
    public void start() throws Exception {
        SSLContext ssl = sslContext();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.backend.example"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::handle);
        https.start();
        push = new PushServer(this, new InetSocketAddress(InetAddress.getByName("www.appvendor.example"), 443), ssl);
        push.startAndWait();
    }

    public void stop() throws InterruptedException {
        https.stop(0);
        push.stop(1000);
    }

    /** The key store named by javax.net.ssl.keyStore (res.sh makes it). */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                serveFile(exchange, path);
                return;
            }
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) {
                body = new JSONObject();
            }
            if (!signed(body.getString("signature"))) {
                throw new Refusal(1, "bad signature");
            }
            String sid = exchange.getRequestHeaders().getFirst("Sid");
            JSONObject reply = new JSONObject();
            reply.put("code", 0);
            reply.put("msg", "ok");
            reply.put("data", answer(path, body, sid));
            send(exchange, 200, "application/json", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Refusal r) {
            JSONObject reply = new JSONObject();
            reply.put("code", r.code);
            reply.put("msg", r.getMessage());
            send(exchange, 200, "application/json", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The data of a successful reply, in the shape its caller reads. */
    private Object answer(String path, JSONObject body, String sid) throws IOException {
        Account account = sid == null ? null : sessions.get(sid);
        String head = path.substring(0, path.lastIndexOf('/'));
        String last = path.substring(path.lastIndexOf('/') + 1);
        JSONObject out = new JSONObject();
        switch (path) {
            case "/user/v1/account/signin":
                return signIn(body.getString("account"));
            case "/user/v1/account/signout":
                signedIn(account);
                sessions.remove(sid);
                return out;
            case "/tincat/v1/account/info":
                // no "<app>ExpireDate": the plain billing stand-in never makes an account pro
                out.put("email", signedIn(account).name);
                return out;
            case "/tincat/v1/order/list": {
                JSONArray orders = signedIn(account).orders;
                int size = body.getIntValue("pageSize", 10);
                int from = Math.min(orders.size(), Math.max(0, body.getIntValue("pageIndex", 1) - 1) * size);
                out.put("orderList", new JSONArray(orders.subList(from, Math.min(orders.size(), from + size))));
                return out;
            }
            case "/v1/bookmark/push":
                signedIn(account).version = body.getLongValue("version");
                account.snapshot = body.getString("snapshot");
                out.put("version", account.version);
                return out;
            case "/v1/bookmark/snapshot":
                out.put("version", signedIn(account).version);
                out.put("snapshot", account.snapshot);
                return out;
            case "/push/v1/client/list":
                out.put("clientArray", push.clients(signedIn(account)));
                return out;
            case "/v1/app/sendContent":
                push.sendContent(signedIn(account), body.getString("clientId"), body.getString("content"));
                return out;
            case "/tincat/v1/app/searchEngineList":
                return JSON.parseObject(Files.readString(data.resolve("searchEngines.json")));
            case "/tincat/v1/app/socialInfo":
                return JSON.parseObject(Files.readString(data.resolve("social.json")));
            case "/tincat/v1/app/config":
                return JSON.parseObject(Files.readString(data.resolve("config.json")));
            case "/tincat/v1/app/subtitle/account":
                // anonymous subtitle search
                out.put("username", "");
                out.put("password", "");
                return out;
            case "/v1/app/extract":
                // a script that lists the page's own media elements
                out.put("script", Files.readString(data.resolve("extract.js")));
                return out;
            case "/v1/app/extractFacebook":
                // the manifest handed back as a data URL
                out.put("url", "data:application/dash+xml;base64,"
                        + Base64.getEncoder().encodeToString(body.getString("mpd").getBytes(StandardCharsets.UTF_8)));
                return out;
            default:
        }
        switch (head) {
            case "/v1/bookmark/sync":
                // a push is needed when the device's version is newer than the one kept
                out.put("canPush", Long.parseLong(last) > signedIn(account).version);
                out.put("version", account.version);
                return out;
            case "/user/v1/token/allow":
                allowedTokens.put(last, signedIn(account).name);
                return out;
            case "/tincat/v1/order/info":
                return order(signedIn(account), last);
            case "/tincat/v1/order/cancel": {
                JSONObject order = order(signedIn(account), last);
                if (!"Pending".equals(order.getString("status"))) {
                    throw new Refusal(1, "order can not be canceled");
                }
                order.put("status", "Canceled");
                return out;
            }
            case "/tincat/v1/order/delete":
                account = signedIn(account);
                account.orders.remove(order(account, last));
                return out;
            default:
                throw new Refusal(404, "no such endpoint: " + path);
        }
    }

    /** The plain sign-in stand-in: any account name signs in, with a new sid. */
    private JSONObject signIn(String name) throws IOException {
        if (name == null || name.isBlank()) {
            throw new Refusal(1, "account is empty");
        }
        JSONArray orders = JSON.parseArray(Files.readString(data.resolve("orders.json")));
        Account account = accounts.computeIfAbsent(name, n -> new Account(n, orders));
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, account);
        JSONObject user = new JSONObject();
        user.put("sid", sid);
        user.put("account", name);
        user.put("name", name);
        user.put("email", name);
        user.put("photoUrl", "");
        return user;
    }

    private static Account signedIn(Account account) {
        if (account == null) {
            throw new Refusal(401, "sign in required");
        }
        return account;
    }

    private static JSONObject order(Account account, String orderId) {
        for (int i = 0; i < account.orders.size(); i++) {
            if (orderId.equals(account.orders.getJSONObject(i).getString("orderId"))) {
                return account.orders.getJSONObject(i);
            }
        }
        throw new Refusal(1, "order not found");
    }

    /** ApiClient's signature: URL-safe Base64 payload "." HMAC-SHA256, for this app and recent. */
    static boolean signed(String signature) {
        try {
            String[] parts = signature.split("\\.");
            if (parts.length != 2) {
                return false;
            }
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] expected = Base64.getUrlEncoder().withoutPadding().encode(mac.doFinal(payload));
            if (!MessageDigest.isEqual(expected, parts[1].getBytes(StandardCharsets.US_ASCII))) {
                return false;
            }
            JSONObject signed = JSON.parseObject(new String(payload, StandardCharsets.UTF_8));
            return PACKAGE.equals(signed.getString("packageName"))
                    && Math.abs(System.currentTimeMillis() - signed.getLongValue("timestamp")) < MAX_AGE;
        } catch (Exception e) {
            return false;
        }
    }

    /** The script files the config names, and the manual page. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/tincat/v1/script/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            String type = name.endsWith(".js") ? "application/javascript" : "text/plain";
            send(exchange, 200, type + "; charset=utf-8", Files.readAllBytes(data.resolve("script").resolve(name)));
        } else if (path.equals("/browser")) {
            send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(data.resolve("manual.html")));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
