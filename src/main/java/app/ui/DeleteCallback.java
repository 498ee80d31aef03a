/*
 * Handles a successful order-delete request by showing a toast and closing the detail screen,
 * which would otherwise still show the deleted order.
 */
package app.ui;

import http.JsonCallback;

import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;

class DeleteCallback extends JsonCallback {
  final OrderDetailActivity activity;
  
  DeleteCallback(OrderDetailActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onSuccess(JSONObject response, int statusCode) {
    Toast.makeText(this.activity.getActivity(), "delete success", Toast.LENGTH_SHORT).show();
    this.activity.finish();
  }
}
