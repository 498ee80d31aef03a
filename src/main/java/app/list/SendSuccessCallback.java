package app.list;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

import http.JsonCallback;

/**
 * 应用发送请求成功回调
 */
class SendSuccessCallback extends JsonCallback {
    final SendContentActivity owner;

    SendSuccessCallback(SendContentActivity owner) {
        this.owner = owner;
    }

    /**
     * Shows a toast only; the response and its code are not read.
     */
    @Override
    public void onSuccess(JSONObject response, int code) {
        Toast.makeText(owner.getActivity(), "send sucess", Toast.LENGTH_SHORT).show();
    }
}
