package app.ui;

import android.app.Activity;

import com.alibaba.fastjson2.JSONObject;

import app.net.AuthManager;
import http.JsonCallback;

/**
 * After the server ends the session, forgets the account and closes the account screen with
 * RESULT_OK, so the sign-out follow-up given to startForResult runs.
 */
class SignOutCallback extends JsonCallback {
  final OrderListActivity activity;

  SignOutCallback(OrderListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(JSONObject response, int statusCode) {
    AuthManager.setUserInfo(null);
    activity.setResult(Activity.RESULT_OK);
    activity.finish();
  }
}
