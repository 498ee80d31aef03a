/*
 * Shows one order, chosen by the orderId extra, and lets the user cancel, delete or pay it.
 * loadOrder fetches the order on every onResume, so the screen refreshes after returning from
 * payment, and CancelCallback reloads it again after a cancel. Cancel, delete and the alternate
 * payment each ask for confirmation first and act only when the dialog answers true.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.DialogHelper;

import http.JsonCallback;

import app.base.BaseActivity;
import app.net.ApiClient;
import app.resources.IdRes;
import app.resources.LayoutRes;

public final class OrderDetailActivity extends BaseActivity {
  /**
   * Set from the intent in onCreate, before the first onResume fetch uses it.
   */
  private String orderId;

  // the order shown, bound to the detail layout
  private OrderBinding vm;

  static void reloadOrder(OrderDetailActivity activity) {
    activity.loadOrder();
  }

  private void loadOrder() {
    ApiClient.sendRequestPostDefault(getActivity(), "https://api.backend.example/tincat/v1/order/info/" + orderId, null, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject response, int code) {
        // The binding keeps the raw response, and doPay later reads payUrl from it.
        vm.setOrder(response);
        // Only a Pending order can be canceled or paid; any other status hides those controls.
        if ("Pending".equals(response.getString("status"))) {
          getView(IdRes.cancelButton).setVisibility(View.VISIBLE);
          getView(IdRes.payButton).setVisibility(View.VISIBLE);
          getView(IdRes.payOptionsView).setVisibility(View.VISIBLE);
        } else {
          getView(IdRes.cancelButton).setVisibility(View.GONE);
          getView(IdRes.payButton).setVisibility(View.GONE);
          getView(IdRes.payOptionsView).setVisibility(View.GONE);
        }
        // The canceled notice is only ever made visible here and is never hidden again.
        if ("Canceled".equals(response.getString("status"))) {
          getView(IdRes.canceledNoticeView).setVisibility(View.VISIBLE);
        }
      }
    });
  }

  private void doCancel(Boolean ok) {
    if (ok) {
      ApiClient.sendRequestPutDefault(getActivity(), "https://api.backend.example/tincat/v1/order/cancel/" + orderId, null, new CancelCallback(this));
    }
  }

  private void doDelete(Boolean ok) {
    if (ok) {
      ApiClient.sendRequestDefault(getActivity(), "https://api.backend.example/tincat/v1/order/delete/" + orderId, null, new DeleteCallback(this));
    }
  }

  private void doPay(Boolean ok) {
    if (ok) {
      // Shares the payUrl of the order loaded last, so it depends on loadOrder having succeeded at
      // least once.
      DeviceUtils.shareText(getContext(), "Payment", vm.getOrder().getString("payUrl"));
    }
  }

  public static void start(BaseActivity activity, String orderId) {
    Intent intent = BaseActivity.createIntent(activity, OrderDetailActivity.class);
    intent.putExtra("orderId", orderId);
    activity.startActivity(intent);
  }

  public void cancel(View view) {
    DialogHelper.showConfirm(getActivity(), "Sure to cancel this order?", ok -> doCancel(ok));
  }

  public void delete(View view) {
    DialogHelper.showConfirm(getActivity(), "Sure to delete this order?", ok -> doDelete(ok));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.orderDetailLayout);
    vm = new OrderBinding(this);
    orderId = getIntent().getStringExtra("orderId");
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadOrder();
  }

  public void otherPay(View view) {
    Button button = (Button) view;
    // The button's hint text starts the prompt, so each alternate payment button names itself in
    // the dialog.
    DialogHelper.showConfirm(getActivity(), button.getHint().toString() + ", try pay now?", ok -> doPay(ok));
  }

  public void pay(View view) {
    OrderPayHelper.pay(getActivity(), orderId);
  }
}
