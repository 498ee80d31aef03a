/*
 * Handles a successful order-cancel request by showing a toast and reloading the order, so the
 * detail screen re-reads the new status and updates its buttons and notice.
 */
package app.ui;

import http.JsonCallback;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

class CancelCallback extends JsonCallback {
  final OrderDetailActivity activity;
  
  CancelCallback(OrderDetailActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onSuccess(JSONObject response, int statusCode) {
    Toast.makeText(this.activity.getActivity(), "cancel success", Toast.LENGTH_SHORT).show();
    OrderDetailActivity.reloadOrder(this.activity);
  }
}
