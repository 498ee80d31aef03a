/*
 * Handles the backend reply for a submitted MPD by storing the response's url field on the parser
 * and closing its loading dialog, whose dismiss listener then delivers the result.
 */
package app.facebook;

import android.util.Log;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;

import http.JsonCallback;

class MpdCallback extends JsonCallback {

    final FacebookParser parser;

    MpdCallback(FacebookParser parser) {

        this.parser = parser;
    }

    @Override
    public void onSuccess(JSONObject response, int code) {

        String url = response.getString("url");
        Log.d(FacebookParser.getTag(), "成功解析mpdUrl: " + url);
        FacebookParser.storeMpdUrl(this.parser, url);
        DialogHelper.dismiss(FacebookParser.getLoadingDialog(this.parser));
    }
}
