/*
 * Shows the signed-in account's email, avatar and premium status above a list of its orders, and
 * handles sign-out. onCreate sets up the list, its empty view and a single tab once. Each time the
 * screen resumes, onResume sends two independent requests, one for account info and one for the
 * first page of orders, so both refresh after the user comes back from an order. Tapping an order
 * opens its detail screen by orderId.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.ObjectUtil;
import com.jalriro.juicer.view.JListView;

import org.apache.commons.lang3.StringUtils;

import http.ApiResult;
import http.JsonCallback;

import app.base.BaseActivity;
import app.base.ResultCallback;
import app.net.AdActions;
import app.net.ApiClient;
import app.net.AuthManager;
import app.resources.IdRes;
import app.resources.LayoutRes;

public final class OrderListActivity extends BaseActivity {
  private JListView orderList;

  private TabLayout tabLayout;

  /**
   * Lets the anonymous response callbacks below reach the list through the outer instance.
   */
  static JListView getOrderList(OrderListActivity activity) {
    return activity.orderList;
  }

  /**
   * Sign-out is sent only when the dialog is confirmed; SignOutCallback handles the response.
   */
  private void onSignOutConfirmed(Boolean ok) {
    if (ok) {
      ApiClient.sendRequestPutDefault(getActivity(), "https://api.backend.example/user/v1/account/signout", null, new SignOutCallback(this));
    }
  }

  /**
   * Opens this screen for a result and runs onLogin only when the result comes back ok; the
   * returned intent is ignored, since parseResult yields null.
   */
  public static void startForResult(BaseActivity activity, Runnable onLogin) {
    activity.launchForResult(new ResultCallback<Void>() {
      @Override
      public void onActivityResult(boolean ok, Void result) {
        if (ok) {
          onLogin.run();
        }
      }

      @Override
      public Void parseResult(int resultCode, Intent intent) {
        return null;
      }

      @Override
      public Intent createIntent(Context context) {
        return BaseActivity.createIntent(context, OrderListActivity.class);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.orderListLayout);
    tabLayout = getView(IdRes.tabLayoutView, TabLayout.class);
    orderList = getView(IdRes.listView, JListView.class);
    orderList.setEmptyView(getView(IdRes.emptyView));
    orderList.setOnListClickListener(new JListView.OnListClickListener() {
      @Override
      public void onItemClick(View view, JSONObject item, int pos) {
        OrderDetailActivity.start(getActivity(), item.getString("orderId"));
      }
    });
    TabLayout.Tab tab = tabLayout.newTab();
    tab.setText("Premium Order");
    tabLayout.addTab(tab);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ApiResult result = new ApiResult();
    result.showLoading = false;
    ApiClient.sendRequestPost(getActivity(), "https://api.backend.example/tincat/v1/account/info", null, result, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject response, int code) {
        // The expiry field name is built from the app key, e.g. key "Cat" gives "catExpireDate".
        String expiryDate = response.getString(AdActions.getAppInfo(getContext()).key.toLowerCase() + "ExpireDate");
        // A missing or empty date means the account is not premium; otherwise the date is shown as
        // the server sent it.
        String status = StringUtils.isEmpty(expiryDate) ? "Not Premium User" : "Premium Expired On " + expiryDate;
        getView(IdRes.emailView, TextView.class).setText(response.getString("email"));
        getView(IdRes.expiryView, TextView.class).setText(status);
        // The avatar comes from the locally held user info, not from this response.
        Glide.with(getContext().getApplicationContext()).load(AuthManager.getUserInfo().photoUrl).into(getView(IdRes.avatarView, ImageView.class));
      }
    });
    JSONObject request = new JSONObject();
    request.put("app", AdActions.getAppInfo(getActivity()).key);
    ObjectUtil.ifNotEmpty(AuthManager.getUserInfo(), (UserInfo info) -> request.put("email", info.account));
    // Only the first page of 10 orders is requested; this screen loads no further orders.
    request.put("pageIndex", 1);
    request.put("pageSize", 10);
    ApiClient.sendRequestPutDefault(getActivity(), "https://api.backend.example/tincat/v1/order/list", request, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject response, int code) {
        // The list is emptied first, so each resume replaces the orders instead of appending to
        // them.
        getOrderList(OrderListActivity.this).getAdapter().clear(false);
        JSONArray jsonArray = response.getJSONArray("orderList");
        int i = 0;
        while (i < jsonArray.size()) {
          JSONObject o = jsonArray.getJSONObject(i);
          // Fields are rewritten in place as display strings: price 9.9 becomes "$9.9" (a whole 10
          // shows as "$10.0"), and days 30 becomes "30days".
          o.put("orderIdDisplay", "Order ID: " + o.getString("orderId"));
          o.put("price", "$" + o.getDouble("price"));
          o.put("days", o.getIntValue("days") + "days");
          getOrderList(OrderListActivity.this).addItem(o, LayoutRes.orderItemLayout, true);
          i++;
        }
        getOrderList(OrderListActivity.this).getAdapter().notifyDataSetChanged();
      }
    });
  }

  public void signout(View view) {
    DialogHelper.showConfirm(getActivity(), "Sure to sign out?", ok -> onSignOutConfirmed(ok));
  }
}
