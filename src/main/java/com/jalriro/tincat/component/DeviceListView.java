/*
 * Lists the client devices returned by a POST list request, gives each row an icon chosen by its
 * systemType, and passes the id of a tapped row to the consumer set with setOnSendListener. The
 * list loads once on construction and again from the refresh button, which sets res.refresh. The
 * card is hidden while the returned array is empty. The help button opens an external page through
 * DeviceUtils.
 */
package com.jalriro.tincat.component;

import http.ApiResult;
import http.JsonCallback;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.juicer.view.JRecyclerView;

import java.util.function.Consumer;

import res.Defaults;
import res.ViewIds;
import res.LayoutIds;

import app.net.ApiClient;

/**
 * 设备列表
 **/
public class DeviceListView extends FrameLayout {
    /**
     * Receives the tapped device's id. It must be set before any row is clicked, since onItemClick
     * calls it without a null check.
     */
    private Consumer<String> sendListener;

    private CardView cardView;

    private JRecyclerView recyclerView;

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            View root = LayoutInflater.from(context).inflate(LayoutIds.deviceListView, null);
            addView(root);

            cardView = root.findViewById(ViewIds.deviceCard);
            recyclerView = root.findViewById(ViewIds.deviceList);

            root.findViewById(ViewIds.refreshButton).setOnClickListener(this::onRefreshClick);
            root.findViewById(ViewIds.helpButton).setOnClickListener(this::onHelpClick);

            recyclerView.setOnListClickListener(new JRecyclerView.OnListClickListener() {
                @Override
                public void onItemLongClick(View view, JSONObject object, int position) {

                }

                @Override
                public void onItemClick(View view, JSONObject object, int position) {
                    // The row's object is the client entry from the response, so its "id" field is
                    // what the consumer receives.
                    sendListener.accept(object.getString("id"));
                }
            });

            loadDevices(false);
        }
    }

    /**
     * showToast is only carried in res.refresh: the initial load passes false and the refresh
     * button passes true.
     */
    private void loadDevices(boolean showToast) {
        ApiResult res = new ApiResult();
        res.refresh = showToast;

        // The cast requires this view to be created with an Activity context; any other context
        // throws ClassCastException here.
        ApiClient.sendRequestPost((Activity) getContext(), "https://www.vendor.example/push/v1/client/list", null, res, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject res, int statusCode) {
                recyclerView.getAdapter().setLoading(false);
                JSONArray clientArray = res.getJSONArray("clientArray");

                for (int i = 0; i < clientArray.size(); i++) {
                    JSONObject client = clientArray.getJSONObject(i);
                    String systemType = client.getString("systemType");
                    // A null systemType throws NullPointerException in this switch. A value
                    // outside the four cases leaves the entry without an "icon" field. Icons are
                    // written into the response objects before they are handed to the list.
                    switch (systemType) {
                        case "ios":
                            client.put("icon", Defaults.iconIos);
                            break;
                        case "android":
                            client.put("icon", Defaults.iconAndroid);
                            break;
                        case "tv":
                            client.put("icon", Defaults.iconTv);
                            break;
                        case "web":
                            client.put("icon", Defaults.iconWeb);
                            break;
                    }
                }
                recyclerView.setData(clientArray, LayoutIds.deviceListItem, true);
                cardView.setVisibility(clientArray.isEmpty() ? GONE : VISIBLE);
            }
        });
    }

    private void onRefreshClick(View v) {
        loadDevices(true);
    }

    private void onHelpClick(View v) {
        DeviceUtils.openUrl(getContext(), "https://vendor.example/browser");
    }

    public void setOnSendListener(Consumer<String> sendListener) {
        this.sendListener = sendListener;
    }
}
