/*
 * Sends signed JSON API requests and turns their failures into toasts. A static initializer
 * installs a default ApiCallback: exceptions are printed and toasted, errors and failures show the
 * server message, system errors show a fixed text, and a sign-in-required result calls the
 * registered sign-in callback if one is set. Each public send variant maps to a method code and
 * goes through sendInternal. That method adds a signature field to the body, collects headers from
 * the optional header provider, and hands everything to a new ApiSender. setHeaderProvider and
 * setSignInCallback must run before any request that depends on them.
 */
package app.net;

import http.ApiCallback;
import http.ApiResult;
import http.ApiSender;
import http.JsonCallback;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AppUtil;
import com.jalriro.common.util.SignatureUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ApiClient {

    /**
     * The ${sid} and ${deviceName} placeholders stay literally in the constant; only the host is
     * taken from the parsed https URL, and it is placed after a wss scheme.
     */
    public static final String SOCKET_URL = "wss://" + Uri.parse("https://www.appvendor.example").getHost() + "/ws/signin/v1?app=tincat&sid=${sid}&systemType=android&deviceName=${deviceName}";

    /**
     * Static and shared by all callers; while it is null, sign-in-required results do nothing.
     */
    private static Consumer<Context> signInCallback;

    private static Consumer<Map<String, String>> headerProvider;

    static {
        ApiCallback.setDefault(new ApiCallback() {

            @Override
            public void onException(Context context, Throwable ex) {
                ex.printStackTrace();
                Toast.makeText(context, "request failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSystemError(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg) {
                Toast.makeText(context, "system exception", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSignInRequired(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg) {
                if (getSignInCallback() != null) {
                    getSignInCallback().accept(context);
                }
            }

        });
    }

    static Consumer getSignInCallback() {
        return signInCallback;
    }

    public static void sendRequest(Activity activity, String url, JSONObject data, ApiResult ar, JsonCallback callback) {
        sendInternal(activity, 3, url, data, ar, callback);
    }

    /**
     * The Default variants build a new ApiResult with showLoading set and otherwise behave like
     * their plain counterparts.
     */
    public static void sendRequestDefault(Activity activity, String url, JSONObject data, JsonCallback callback) {
        ApiResult ar = new ApiResult();
        ar.showLoading = true;
        sendRequest(activity, url, data, ar, callback);
    }

    public static void sendRequestPost(Activity activity, String url, JSONObject data, ApiResult ar, JsonCallback callback) {
        sendInternal(activity, 0, url, data, ar, callback);
    }

    public static void sendRequestPostDefault(Activity activity, String url, JSONObject data, JsonCallback callback) {
        ApiResult ar = new ApiResult();
        ar.showLoading = true;
        sendRequestPost(activity, url, data, ar, callback);
    }

    public static void sendRequestPut(Activity activity, String url, JSONObject data, ApiResult ar, JsonCallback callback) {
        sendInternal(activity, 1, url, data, ar, callback);
    }

    public static void sendRequestPutDefault(Activity activity, String url, JSONObject data, JsonCallback callback) {
        ApiResult ar = new ApiResult();
        ar.showLoading = true;
        sendRequestPut(activity, url, data, ar, callback);
    }

    private static void sendInternal(Activity activity, int method, String url, JSONObject data, ApiResult ar, JsonCallback callback) {
        // A null body is replaced so the signature can always be added. A non-null body is changed
        // in place, so the caller's object gains a 'signature' key.
        if (data == null) {
            data = new JSONObject();
        }
        // the request carries a signature built from the app's package info and the current time
        JSONObject signPayload = new JSONObject();
        signPayload.put("packageName", activity.getPackageName());
        signPayload.put("versionCode", AppUtil.getVersionCode(activity));
        signPayload.put("sha1", AppUtil.getSignatureSha1(activity));
        signPayload.put("timestamp", System.currentTimeMillis());
        String sig = SignatureUtil.sign(signPayload.toJSONString());
        data.put("signature", sig);

        // A new map is made for each request and the provider fills it each time, so header values
        // are read at send time.
        Map<String, String> headers = new HashMap<String, String>();
        if (headerProvider != null) {
            headerProvider.accept(headers);
        }
        ApiSender sender = new ApiSender();
        sender.send(activity, method, url, data, headers, ar, callback);
    }

    public static void setHeaderProvider(Consumer<Map<String, String>> headerProvider) {
        ApiClient.headerProvider = headerProvider;
    }

    public static void setSignInCallback(Consumer<Context> signInCallback) {
        ApiClient.signInCallback = signInCallback;
    }

}
