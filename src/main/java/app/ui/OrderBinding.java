package app.ui;

import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import app.base.BaseActivity;
import app.resources.IdRes;

/**
 * The order detail layout bound to one order: setOrder shows its id, status, price and days.
 */
final class OrderBinding {
  private final BaseActivity activity;

  private JSONObject order;

  OrderBinding(BaseActivity activity) {
    this.activity = activity;
  }

  JSONObject getOrder() {
    return order;
  }

  void setOrder(JSONObject order) {
    this.order = order;
    activity.getView(IdRes.titleView, TextView.class).setText("Order ID: " + order.getString("orderId"));
    activity.getView(IdRes.statusView, TextView.class).setText(order.getString("status"));
    activity.getView(IdRes.descriptionView, TextView.class).setText("$" + order.getDouble("price") + " / " + order.getIntValue("days") + "days");
  }
}
