/*
 * Opens the QR scanner and routes the decoded text by its form.
 */
package app.browser.menu;

import android.net.Uri;

import cn.hugo.android.scanner.CaptureActivity;

import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.TextUtil;
import com.jalriro.tincat.browser.Browser;

import app.net.ApiClient;
import app.base.BaseActivity;

//扫码器
public class QrScanner {
    /**
     * 开始扫描
     */
    public static void startScan(BaseActivity activity, Browser browser) {
        CaptureActivity.startActivity(activity, result -> {
            // Results with this custom scheme are acted on only in the sign-in form; any other
            // link with the scheme is ignored.
            if (result.startsWith("tincat://")) {
                if (result.startsWith("tincat://chrome/signin?token=")) { // 浏览器端 登录
                    Uri uri = Uri.parse(result);
                    String queryToken = uri.getQueryParameter("token");
                    // The token query value is appended to the allow path and sent as a PUT;
                    // SigninCallback shows a toast on success.
                    ApiClient.sendRequestPutDefault(activity, "https://www.service.example/user/v1/token/allow/" + queryToken, null, new SigninCallback(activity));
                }
            } else if (TextUtil.isHttpUrl(result)) {
                browser.loadUrl(result);
            } else {
                // Text that is neither this scheme nor recognised as an HTTP URL is handed to an
                // external app.
                DeviceUtils.openExternalUrl(activity, result);
            }
        });
    }
}
