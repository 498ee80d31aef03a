/*
 * Sends a JSON API request and routes its reply. send first checks an in-memory cache, then picks
 * the HTTP method, optionally shows a progress dialog, and converts the fastjson body to org.json
 * for VolleyHttp. In the reply callbacks it dismisses the dialog and sorts the outcome by the
 * reply's code or by the HTTP status. send itself calls the JsonCallback only with code SUCCESS;
 * every other outcome goes to the ApiCallback default, which also receives the callback.
 */
package http;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.VolleyHttp;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends one JSON request through VolleyHttp. The reply is {"code", "msg", "data"}: code 0 hands
 * data to the callback, any other outcome goes to the default ApiCallback.
 */
public class ApiSender {

    public static final int SUCCESS = 0;

    /**
     * Compared both with the reply's code field and with the HTTP status, so either one leads to
     * onSignInRequired.
     */
    public static final int SIGN_IN_REQUIRED = 401;

    // successful replies by method and URL, for requests that allow a cached answer
    private static final Map<String, JSONObject> cache = new ConcurrentHashMap<>();

    /**
     * method: 0 POST, 1 PUT, 3 DELETE.
     */
    public void send(Activity activity, int method, String url, JSONObject body, Map<String, String> headers, ApiResult ar, JsonCallback callback) {
        // The body is not part of the key, so requests with the same method number and URL but
        // different bodies share one cached reply.
        String cacheKey = method + " " + url;
        // A cache hit answers at once, before send returns: no dialog, no network request and no
        // refresh toast.
        if (ar.useCache && cache.containsKey(cacheKey)) {
            callback.onSuccess(cache.get(cacheKey), SUCCESS);
            return;
        }
        // Method 1 maps to PUT; 0, 3 and any other number are sent as POST.
        int volleyMethod = method == 1 ? Request.Method.PUT : Request.Method.POST;
        if (method == 3) {
            // Volley's HurlStack sends a DELETE without its body, which holds the signature: the
            // body goes as a POST that names DELETE in the override header
            headers.put("X-HTTP-Method-Override", "DELETE");
        }
        // The same dialog reference is dismissed on both the success path and the error path.
        Dialog loading = ar.showLoading ? DialogHelper.showProgress(activity, null, false, null) : null;
        if (loading != null) {
            DialogHelper.show(loading);
        }
        // Read once here, so the reply callbacks use the handler that was set at send time even if
        // setDefault runs before the reply arrives.
        ApiCallback handler = ApiCallback.getDefault();
        org.json.JSONObject json;
        try {
            // The round trip through a JSON string converts the fastjson object to the org.json
            // type that VolleyHttp takes; a body org.json cannot parse is rethrown from send as
            // IllegalArgumentException.
            json = new org.json.JSONObject(body.toJSONString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        VolleyHttp.requestJsonObject(activity, volleyMethod, url, json, headers, 0, new VolleyHttp.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                dismiss(loading);
                JSONObject reply = JSON.parseObject(response);
                int code = reply.getIntValue("code");
                JSONObject data = reply.getJSONObject("data");
                // A missing data field becomes an empty object, so neither onSuccess nor the
                // handlers receive null data.
                if (data == null) {
                    data = new JSONObject();
                }
                String msg = reply.getString("msg");
                if (code == SUCCESS) {
                    // Only successful replies are cached, and only when the request allows it; the
                    // cached value is data, not the whole reply.
                    if (ar.useCache) {
                        cache.put(cacheKey, data);
                    }
                    if (ar.refresh) {
                        Toast.makeText(activity, "refreshed", Toast.LENGTH_SHORT).show();
                    }
                    callback.onSuccess(data, code);
                } else if (code == SIGN_IN_REQUIRED) {
                    handler.onSignInRequired(activity, ar, callback, data, code, msg);
                } else {
                    handler.onFail(activity, ar, callback, data, code, msg);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dismiss(loading);
                // No network response means no HTTP reply arrived, for example on a timeout or
                // when there is no connection, so there is no status to sort by.
                if (error.networkResponse == null) {
                    handler.onException(activity, error);
                    return;
                }
                int status = error.networkResponse.statusCode;
                // The raw error body, decoded as UTF-8, is passed as msg; data stays empty because
                // the body is not parsed.
                String msg = error.networkResponse.data == null ? null : new String(error.networkResponse.data, StandardCharsets.UTF_8);
                JSONObject data = new JSONObject();
                if (status == SIGN_IN_REQUIRED) {
                    handler.onSignInRequired(activity, ar, callback, data, status, msg);
                } else if (status >= 500) {
                    handler.onSystemError(activity, ar, callback, data, status, msg);
                } else {
                    handler.onError(activity, ar, callback, data, status, msg);
                }
            }
        });
    }

    private static void dismiss(Dialog loading) {
        if (loading != null) {
            DialogHelper.dismiss(loading);
        }
    }
}
