package http;

import com.alibaba.fastjson2.JSONObject;

/**
 * Receives the "data" of a successful API reply with its code.
 */
public abstract class JsonCallback {

    public abstract void onSuccess(JSONObject data, int code);
}
