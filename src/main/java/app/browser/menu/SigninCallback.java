/*
 * Handles the reply to the QR sign-in request; on success it only shows a short toast on the
 * scanning activity.
 */
package app.browser.menu;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

import http.JsonCallback;

import app.base.BaseActivity;

class SigninCallback extends JsonCallback {
    private final BaseActivity activity;

    SigninCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject json, int code) {
        Toast.makeText(activity, "signin success", Toast.LENGTH_SHORT).show();
    }
}
