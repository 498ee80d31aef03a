/*
 * Sends text to another device chosen from a device list. launch can pre-fill the text. Picking a
 * device calls sendContent with that device's client id, which sends the text with ApiClient and
 * reports success through SendSuccessCallback.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tincat.component.DeviceListView;

import app.net.ApiClient;
import app.base.BaseActivity;
import app.res.LayoutIds;
import app.res.ViewIds;

import org.apache.commons.lang3.StringUtils;

public final class SendContentActivity extends BaseActivity {
    private EditText contentInput;
    private DeviceListView deviceList;

    private void sendContent(String clientId) {
        String content = contentInput.getText().toString();
        // Empty text is stopped here with a message, so no request is made.
        if(StringUtils.isEmpty(content)) {
            Toast.makeText(getContext(), "content is empty", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject params = new JSONObject();
        params.put("clientId", clientId);
        params.put("content", content);

        // The callback only shows a toast on success. The field keeps its text, so the same
        // content can be sent to another device.
        ApiClient.sendRequestPutDefault(getActivity(), "https://www.sendservice.example/v1/app/sendContent", params, new SendSuccessCallback(this));
    }

    public static void launch(Context context, String content) {
        Intent intent = BaseActivity.createIntent(context, SendContentActivity.class);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_send_content);

        contentInput = getView(ViewIds.content, EditText.class);
        deviceList = getView(ViewIds.device_list, DeviceListView.class);

        deviceList.setOnSendListener(clientId -> {
            sendContent(clientId);
        });

        String content = getIntent().getStringExtra("content");
        // An empty or missing extra leaves the field as it was laid out.
        if(StringUtils.isNotEmpty(content)) {
            contentInput.setText(content);
        }
    }
}
