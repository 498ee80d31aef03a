/*
 * Sends HTTP requests through one lazily created Volley RequestQueue and reports the response body
 * as a String to a ResponseCallback. get and request go to requestString, which follows 301 and
 * 302 redirects itself. postJson goes to requestJsonObject, which sends a JSONObject body and
 * passes the response JSON on as text. Both request builders share the same header, timeout and
 * cache handling.
 */
package com.jalriro.common.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class VolleyHttp {

    /**
     * onSuccess is abstract; onError by default only prints the stack trace, so subclasses
     * override it to react to failures.
     */
    public abstract static class ResponseCallback{
        public abstract void onSuccess(String response);
        public void onError(VolleyError error) {
            error.printStackTrace();
        }
    }

    /**
     * Shared by all calls and built from the Context of the first call; getRequestQueue is
     * synchronized so that two first calls cannot build two queues.
     */
    private static RequestQueue requestQueue;

    public static void get(Context context, String url, Map<String,String> headers,
                           ResponseCallback callback) {
        request(context, Request.Method.GET, url, headers,
                callback);
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if(requestQueue==null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Takes the HTTP method from the caller and passes a timeout of 0, so the request keeps
     * Volley's default retry policy.
     */
    public static void postJson(Context context, int method, String url,
                                JSONObject json, Map<String,String> headers,
                                ResponseCallback callback) {
        requestJsonObject(context, method, url, json, headers,0,
                callback);

    }

    public static void requestJsonObject(Context context, int method, String url,
                                JSONObject json, Map<String,String> headers,
                                int timeoutMs, ResponseCallback callback) {

        // The JSON reply is passed on as its toString text, and every error goes straight to
        // callback.onError.
        Response.Listener<JSONObject> listener = response -> callback.onSuccess(response.toString());

        Response.ErrorListener errorListener = error -> callback.onError(error);

        Request<JSONObject> request =
                new JsonObjectRequest(method, url, json, listener, errorListener){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // A non-null headers map replaces Volley's default headers entirely; null
                        // keeps them.
                        if(headers != null) {
                            return headers;
                        }
                        return super.getHeaders();
                    }
                };

        // A positive timeoutMs becomes the initial timeout, with Volley's default retry count and
        // backoff; 0 or less keeps the request's default policy.
        if(timeoutMs > 0) {
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        // The queue's cache is emptied before each request, so no cached response is served for
        // it, and cached entries for all other URLs are dropped as well.
        getRequestQueue(context).getCache().clear();
        getRequestQueue(context).add(request);
    }

    public static void requestString(Context context, int method, String url,
                                      Map<String,String> headers,
                                      int timeoutMs, ResponseCallback callback) {

        Response.Listener<String> listener = response -> callback.onSuccess(response);

        // A 301 or 302 with a non-blank Location header is re-sent to that location with the same
        // method, headers and callback but the default timeout, and no error is reported; each
        // further redirect repeats this. Any other failure reaches callback.onError.
        Response.ErrorListener errorListener = error -> {

            if(error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                if(statusCode == 301 || statusCode == 302) {
                    String location = error.networkResponse.headers.get("Location");
                    if(StringUtils.isNotBlank(location)) {
                        request(context, method, location, headers, callback);
                        return;
                    }
                }
            }
            callback.onError(error);
        };

        Request<String> request =
                new StringRequest(method, url, listener, errorListener){
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        if(headers != null) {
                            return headers;
                        }
                        return super.getHeaders();
                    }

                    @Override
                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                        // Decodes the body as UTF-8 whatever charset the response headers name,
                        // while still taking cache data from those headers.
                        String parsed = new String(response.data, StandardCharsets.UTF_8);
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }
                };

        if(timeoutMs > 0) {
            request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        getRequestQueue(context).getCache().clear();
        getRequestQueue(context).add(request);
    }

    /**
     * Same as requestString with a timeout of 0.
     */
    public static void request(Context context, int method, String url, Map<String,String> headers,
                               ResponseCallback callback) {
        requestString(context, method, url, headers, 0,
                callback);
    }
}
