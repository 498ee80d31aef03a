/*
 * Extracts a video stream URL from a Facebook page by loading it in an offscreen CommonWebView
 * behind a cancelable loading dialog. On each page finish the facebook.js asset is injected. The
 * page returns an MPD document through JsBridge to parseMpd, which sends the first well-formed one
 * to the backend. MpdCallback then stores the returned URL and dismisses the dialog. A watcher
 * thread started on the first page finish also dismisses the dialog after about eleven seconds, or
 * once a URL exists. The dismiss listener is the only place the result is delivered.
 */
package app.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogHelper;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.ThreadUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebViewCallback;
import com.jalriro.common.webview.WebViewConfig;

import http.ApiResult;
import app.net.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class FacebookParser extends VideoParser {

    private static final String TAG = "FacebookParser";

    private Activity activity;
    private String pageUrl;

    /**
     * Set once the first well-formed MPD is accepted; later extractions are then ignored.
     */
    private boolean parsed = false;
    // 解析等待中
    private volatile boolean waiting = false;
    // 用户取消解析
    private volatile boolean cancelled = false;

    private Dialog loadingDialog;

    private CommonWebView webView;

    /**
     * Written from MpdCallback and read by the watcher thread and the dismiss listener, so every
     * access goes through the synchronized accessors.
     */
    private String mpdUrl;

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, which is
     * why parseMpd is synchronized and posts its request to the UI thread.
     */
    private static class JsBridge {

        private FacebookParser owner;

        public JsBridge(FacebookParser owner) {

            this.owner = owner;
        }
        
        @JavascriptInterface
        public void onExtract(String mpd) {

            owner.parseMpd(mpd);
        }
    }

    @Override
    public void parse(CommonWebView webView, final String pageUrl, JSONObject result, String savePath, Consumer<JSONObject> callback) {

        this.activity = (Activity)webView.getContext();
        this.pageUrl = pageUrl.replace("m.facebook.com", "www.facebook.com");

        this.loadingDialog = DialogHelper.createDialog(activity, "loading", true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                Log.d(TAG, "解析取消");
                cancelled = true;
            }
        });
        // A cancel also dismisses the dialog, so this listener still runs after the cancel
        // listener; cancelled then keeps the result from being delivered.
        this.loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                FacebookParser.this.webView.stopLoading();
                FacebookParser.this.webView.destroy();
                // 关闭页面就停止解析
                waiting = false;
                Log.d(TAG, "解析结束");
                if (!cancelled) {

                    // With no stored URL, as after a timeout, addVideo adds nothing but the
                    // callback still receives the result.
                    addVideo(result, getMpdUrl(), "HD", true);
                    callback.accept(result);
                }
            }
        });
        DialogHelper.show(this.loadingDialog);

        this.webView = new CommonWebView(activity);
        final WebViewConfig settings = new WebViewConfig() {

            @Override
            public boolean enableJavaScript() {
                return true;
            }

            @Override
            public boolean enableDomStorage() {
                return true;
            }
        };
        final WebViewCallback client = new WebViewCallback(this.webView) {

            // i counts completed one-second sleeps, so i > 10 times out after the eleventh sleep,
            // about 11 s. The loop also ends quietly once the dismiss listener clears waiting, and
            // an interrupt is only logged before polling continues.
            private void waitForPage() {

                int i = 0;
                while (waiting) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    i++;
                    if (i > 10 || StringUtils.isNotEmpty(getMpdUrl())) {

                        // 超时或解析到了mpd
                        ThreadUtil.runOnUiThread(activity, new Runnable() {

                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        break;
                    }
                }
                Log.d(TAG, "解析等待线程结束");
            }

            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onPageFinished(String url) {

                // 如果没有开启等待, 则完成加载时等待10秒时长
                if (!waiting) {
                    // Setting waiting before starting the thread keeps later page finishes from
                    // starting a second watcher while one is running.
                    waiting = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            waitForPage();
                        }
                    }).start();
                    Log.d(TAG, "解析启动等待线程");
                }

                Log.d(TAG, "解析facebook: 页面加载完成, 开始执行js, 当前页面: " + url);

                // The script is re-read and re-run on every page finish, so several MPDs may
                // arrive; parseMpd keeps only the first.
                String js = FileReset.readAsset(activity, "facebook.js");
                FacebookParser.this.webView.evaluateJavascript(js, null);
            }

            private void dismissLoading() {

                DialogHelper.dismiss(loadingDialog);
            }

            @Override
            public void onLoadFailed() {

            }
        };
        this.webView.setup(settings, client);

        // Added before loadUrl because an added interface only becomes visible to pages loaded
        // after the call.
        this.webView.addJavascriptInterface(new JsBridge(this), "FacebookNative");

        Log.d(TAG, "开始访问页面: " + pageUrl);
        this.webView.loadUrl(pageUrl);
    }

    public static boolean isFacebookUrl(String url) {
        return url.contains(".facebook.com");
    }

    private synchronized String getMpdUrl() {

        return this.mpdUrl;
    }

    /**
     * The SAXReader parse only checks that the text is well-formed XML; the document is discarded
     * and the raw string is what gets sent. A parse failure returns before parsed is set, so a
     * later extraction can still succeed.
     */
    private synchronized void parseMpd(final String mpd) {

        Log.d(TAG, "解析facebook: 解析完成: " + mpd);
        if (StringUtils.isEmpty(mpd)) return;
        if (this.parsed) return;

        try {

            SAXReader reader = new SAXReader();
            // 不加载外部实体
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            reader.read(new ByteArrayInputStream(mpd.getBytes("utf-8")));
        } catch (Exception e) {

            e.printStackTrace();
            return;
        }
        this.parsed = true;

        ThreadUtil.runOnUiThread(this.activity, new Runnable() {

            @Override
            public void run() {

                requestMpdInfo(mpd);
            }
        });
    }

    private synchronized void setMpdUrl(String mpdUrl) {

        this.mpdUrl = mpdUrl;
    }

    private void requestMpdInfo(String mpd) {

        String title = this.webView.getTitle();
        String postUrl = this.webView.getUrl();

        JSONObject content = new JSONObject();
        content.put("mpd", mpd);

        // The request shows no loading UI of its own; the parser's dialog stays up until
        // MpdCallback or the watcher dismisses it.
        ApiResult result = new ApiResult();
        result.showLoading = false;
        ApiClient.sendRequestPut(
            this.activity, "https://www.backend.example/v1/app/extractFacebook", content, result,
            new MpdCallback(this)
        );
    }

    static void storeMpdUrl(FacebookParser parser, String mpdUrl) {

        parser.setMpdUrl(mpdUrl);
    }

    static Dialog getLoadingDialog(FacebookParser parser) {

        return parser.loadingDialog;
    }

    static String getTag() {
        return TAG;
    }
}
