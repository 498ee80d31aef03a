package http;

import android.content.Context;

import com.alibaba.fastjson2.JSONObject;

/**
 * Handles every API reply that is not a success. ApiSender hands each failure to the default
 * instance, which ApiClient sets when it loads.
 */
public abstract class ApiCallback {

    private static ApiCallback defaultCallback;

    public static void setDefault(ApiCallback callback) {
        defaultCallback = callback;
    }

    public static ApiCallback getDefault() {
        return defaultCallback;
    }

    /** No reply arrived: the connection failed or the body was not JSON. */
    public abstract void onException(Context context, Throwable ex);

    /** The server answered with an HTTP error status. */
    public abstract void onError(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg);

    /** The reply's code is not a success. */
    public abstract void onFail(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg);

    /** The server failed (HTTP 5xx). */
    public abstract void onSystemError(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg);

    /** The request needs a signed-in account (code or HTTP status 401). */
    public abstract void onSignInRequired(Context context, ApiResult ar, JsonCallback callback, JSONObject data, int code, String msg);
}
