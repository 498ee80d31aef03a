/*
 * Lists social links fetched from the backend, and each row can open its URL or copy it. The list
 * is loaded once in onCreate, and any rows are cleared first. A tap on the row itself does
 * nothing; only taps on its child buttons act.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.juicer.view.JListView;

import http.ApiResult;
import http.JsonCallback;

import app.base.BaseActivity;
import app.net.ApiClient;
import app.resources.IdRes;
import app.resources.LayoutRes;

public final class SocialActivity extends BaseActivity {
  private JListView socialList;

  /**
   * Gives the anonymous response callback access to this instance's list.
   */
  static JListView getSocialList(SocialActivity activity) {
    return activity.socialList;
  }

  private void loadSocial() {
    ApiResult apiResult = new ApiResult();
    apiResult.showLoading = false;
    ApiClient.sendRequestPost(getActivity(), "https://api.backend.example/tincat/v1/app/socialInfo", null, apiResult, new JsonCallback() {
      @Override
      public void onSuccess(JSONObject response, int code) {
        getSocialList(SocialActivity.this).getAdapter().clear(false);
        getSocialList(SocialActivity.this).addItems(response.getJSONArray("socialArray"), LayoutRes.socialItemLayout, true);
      }
    });
  }

  public static void start(Context context) {
    context.startActivity(BaseActivity.createIntent(context, SocialActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.socialLayout);
    socialList = getView(IdRes.listView, JListView.class);
    socialList.setOnListClickListener(new JListView.OnListClickListener() {
      @Override
      public void onItemClick(View view, JSONObject item, int i) {
      }

      @Override
      public void onItemChildClick(View view, JSONObject item, int i) {
        // Child clicks are told apart by view id; a click on any other child view is ignored.
        int id = view.getId();
        if (id == IdRes.openUrlButton) {
          // Both actions use the row's own url field.
          UrlLauncher.open(getActivity(), item.getString("url"));
        } else if (id == IdRes.copyLinkButton) {
          DeviceUtils.copyToClipboard(getActivity(), item.getString("url"));
        }
      }
    });
    loadSocial();
  }
}
