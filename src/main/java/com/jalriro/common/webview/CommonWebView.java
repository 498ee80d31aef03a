/*
 * setup applies the WebViewConfig and hands page events to the WebViewCallback through two inner
 * client classes; it must run before a page loads, as those clients call the callback without a
 * null check. Each request passes through shouldInterceptRequest, which records it in the shared
 * RequestMonitor under the url of the page last started and answers blocked ones with an empty
 * body. The touch listener stores the last press position, and the long-click listener converts it
 * to CSS pixels and runs a script reporting the link, image and selector path there. The loaded
 * flag and page url are volatile because the request thread reads what page callbacks write.
 */
package com.jalriro.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

/**
 * A web view that applies a WebViewConfig, reports to a WebViewCallback, records the page's
 * requests (blocking those the callback refuses), and reads the element under a long press.
 */
public class CommonWebView extends WebView {

    /**
     * Sent in place of the configured user agent when the config asks for desktop mode.
     */
    private static final String DESKTOP_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36";

    // finds the element at (x, y) in CSS pixels; answers its link, image and selector path
    private static final String ELEMENT_AT = "(function(x,y){var e=document.elementFromPoint(x,y),r={};"
            + "for(var n=e;n&&n.tagName;n=n.parentElement){if(!r.aHref&&n.href)r.aHref=n.href;if(!r.imgSrc&&n.tagName=='IMG')r.imgSrc=n.src;}"
            + "var p=[];for(var n=e;n&&n.tagName;n=n.parentElement){var s=n.tagName.toLowerCase();if(n.id)s+='#'+n.id;p.unshift(s);}"
            + "r.selector=p.join('>');return r;})(%f,%f)";

    /**
     * Fills two slots, the style element's id and the CSS as a JSON string literal; an element
     * with that id already present has its text replaced, so one id never piles up styles.
     */
    private static final String STYLE_SCRIPT = "(function(id,css){var s=document.getElementById(id);"
            + "if(!s){s=document.createElement('style');s.id=id;document.head.appendChild(s);}s.textContent=css;})('%s',%s)";

    /**
     * Handed out by getRequestMonitor and written from the request thread in
     * shouldInterceptRequest.
     */
    private final RequestMonitor requestMonitor = new RequestMonitor();

    /**
     * A default until setup replaces it; applyConfig and both clients read whichever config is
     * current.
     */
    private WebViewConfig config = new WebViewConfig();

    private WebViewCallback callback;

    private volatile boolean pageFinished;

    /**
     * The url of the page last started, under which requests are recorded; null before the first
     * page.
     */
    private volatile String pageUrl;

    /**
     * Last ACTION_DOWN position in view pixels, kept for the long-click listener, which gets no
     * coordinates.
     */
    private float touchX;

    private float touchY;

    /**
     * The page's fullscreen view while it sits in the config's container; null otherwise.
     */
    private View fullscreenView;

    public CommonWebView(Context context) {
        super(context);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setup(WebViewConfig config, WebViewCallback callback) {
        this.config = config;
        this.callback = callback;
        // Settings are applied before the clients are attached, so the first load already uses
        // them.
        applyConfig();
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());
        // Downloads are only reported; the callback gets url, content disposition, mime type and
        // length, not the user agent.
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                callback.onDownloadStart(url, contentDisposition, mimetype, contentLength));
        setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            // Not consuming the event leaves scrolling and clicks to the web view.
            return false;
        });
        setOnLongClickListener(v -> {
            readElementAt(touchX, touchY);
            // Not consuming the long click keeps the web view's own long-press handling.
            return false;
        });
    }

    /**
     * Applies the config's settings; onResume applies them again, so a changed setting takes
     * effect on the next resume and reload.
     */
    private void applyConfig() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(config.enableJavaScript());
        settings.setDomStorageEnabled(config.enableDomStorage());
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setTextZoom(config.getTextZoom());
        settings.setBlockNetworkImage(config.isBlockImages());
        settings.setSafeBrowsingEnabled(config.isSafeBrowsingEnabled());
        // Desktop mode overrides any configured agent.
        String agent = config.isRunInDesktop() ? DESKTOP_AGENT : config.getUserAgent();
        settings.setUserAgentString(agent);
        if (config.isIncognito()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
        }
        CookieManager cookies = CookieManager.getInstance();
        // CookieManager is one instance for the process, so incognito here turns cookies off for
        // every web view in the app.
        cookies.setAcceptCookie(!config.isIncognito());
        // Third-party cookies are set per view and allowed only when configured and not incognito.
        cookies.setAcceptThirdPartyCookies(this, config.isAcceptThirdPartyCookies() && !config.isIncognito());
    }

    @Override
    public void onResume() {
        // Reapplied before resuming, so settings changed while paused are in place once it
        // resumes.
        applyConfig();
        super.onResume();
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    /**
     * A page is paused only once it has loaded; one still loading keeps running.
     */
    public boolean canPause() {
        // Same flag as isPageFinished: false from onPageStarted until onPageFinished.
        return pageFinished;
    }

    /**
     * The whole page's size in pixels, not only the visible part.
     */
    public int getPageWidth() {
        return computeHorizontalScrollRange();
    }

    public int getPageHeight() {
        return computeVerticalScrollRange();
    }

    /**
     * Runs the script and hands its result, a JSON object, to the consumer (an empty object when
     * the script gives none).
     */
    public void evaluateScript(String script, Consumer<JSONObject> consumer) {
        evaluateJavascript(script, value -> {
            // The script result arrives as JSON text; a script returning a JSON string yields a
            // quoted string, so it is parsed twice, e.g. "{\"a\":1}" becomes the text {"a":1} and
            // then an object.
            Object result = value == null ? null : JSON.parse(value);
            if (result instanceof String) {
                result = JSON.parse((String) result);
            }
            // Anything but an object, such as null, a number or an array, becomes an empty object,
            // so the consumer never gets null.
            consumer.accept(result instanceof JSONObject ? (JSONObject) result : new JSONObject());
        });
    }

    /**
     * Outlines the elements the selector matches; an empty selector removes the outline.
     */
    public void highlightSelector(String selector) {
        // One shared style id means each highlight replaces the previous one, e.g. p.ad becomes
        // p.ad{outline:2px solid #FF7043 !important}.
        String css = selector == null || selector.isEmpty() ? "" : selector + "{outline:2px solid #FF7043 !important}";
        evaluateJavascript(String.format(STYLE_SCRIPT, "commonwebview-highlight", JSON.toJSONString(css)), null);
    }

    /**
     * Hides the elements the selector matches.
     */
    public void applySelector(String selector) {
        // Each selector gets its own style id from its hash code, so the same selector applied
        // twice rewrites one element while different selectors add up.
        String css = selector + "{display:none !important}";
        evaluateJavascript(String.format(STYLE_SCRIPT, "commonwebview-hide-" + Integer.toHexString(selector.hashCode()), JSON.toJSONString(css)), null);
    }

    private void readElementAt(float x, float y) {
        // Touches are in physical pixels and elementFromPoint takes CSS pixels, so they are
        // divided by density: a press at (540, 960) with density 3 queries (180.0, 320.0).
        float scale = getResources().getDisplayMetrics().density;
        // Locale.ROOT keeps a dot as the decimal mark in the script; some locales would write a
        // comma.
        evaluateScript(String.format(java.util.Locale.ROOT, ELEMENT_AT, x / scale, y / scale), result -> {
            DomInfo info = new DomInfo();
            // Missing keys give null, so a press on plain text yields only a selector, and a
            // failed script yields none of the three.
            info.aHref = result.getString("aHref");
            info.imgSrc = result.getString("imgSrc");
            info.selector = result.getString("selector");
            callback.onLongPress(info);
        });
    }

    /**
     * Turns navigation, request, page and error events into callback calls and records requests.
     */
    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String scheme = request.getUrl().getScheme();
            // Schemes other than http and https are handed to the callback and not loaded here.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                callback.onOpenExternalUrl(request);
                return true;
            }
            // only the user's own navigations of the page: no sub-frame and no redirect
            if (request.isForMainFrame() && !request.isRedirect()) {
                // The callback's answer decides: true cancels the navigation.
                return callback.interceptRequest(request);
            }
            // Sub-frame loads and redirects go on without asking.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            RequestInfo info = new RequestInfo();
            info.url = request.getUrl().toString();
            info.method = request.getMethod();
            info.headers = request.getRequestHeaders();
            info.time = System.currentTimeMillis();
            // Main-frame requests are never blocked here; only subresources and frames are
            // checked.
            boolean blocked = !request.isForMainFrame() && callback.shouldBlockUrl(info.url);
            // Each request is recorded, blocked or not; one made before the first onPageStarted
            // carries a null page url.
            requestMonitor.record(pageUrl, info, blocked, request.isForMainFrame());
            if (blocked) {
                // The blocked resource gets an empty text body instead of its real content.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            // null lets the web view fetch the resource itself.
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared first so isPageFinished and canPause read false for the whole load.
            pageFinished = false;
            pageUrl = url;
            // Two callbacks fire in this order: the start notice without a url, then the one with
            // it.
            callback.onLoadStarted();
            callback.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageFinished = true;
            callback.onPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only a failed main page is reported.
            if (request.isForMainFrame()) {
                callback.onLoadFailed();
            }
        }

        @SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The config alone decides; the error itself is not inspected.
            if (config.isIgnoreSslError()) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }

    /**
     * Forwards progress, title and window events, and shows fullscreen content in the config's
     * container.
     */
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            callback.onProgressChanged(progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            callback.onReceivedTitle(title);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The hit test gives the link under the last touch, if any, so the callback can judge
            // the new tab by its url.
            HitTestResult hit = view.getHitTestResult();
            if (!callback.canOpenTab(hit == null ? null : hit.getExtra())) {
                // Returning false tells the web view no window was made.
                return false;
            }
            // The callback supplies the web view that will hold the new window; without one the
            // request is refused.
            WebView window = callback.onCreateWindow();
            if (window == null) {
                return false;
            }
            ((WebViewTransport) resultMsg.obj).setWebView(window);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            callback.onCloseWindow();
        }

        @Override
        public void onRequestFocus(WebView view) {
            callback.onRequestFocus();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            ViewGroup container = config.getContainer();
            if (container == null) {
                // Without a container the fullscreen request is declined at once.
                customViewCallback.onCustomViewHidden();
                return;
            }
            fullscreenView = view;
            // The view fills the container, which is then shown; fullscreenView keeps it for
            // removal in onHideCustomView.
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.setVisibility(VISIBLE);
            if (config.isFullScreen()) {
                // Immersive sticky hides the status and navigation bars, which reappear briefly on
                // a swipe.
                container.setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        @Override
        public void onHideCustomView() {
            ViewGroup container = config.getContainer();
            // Both are needed to remove anything; the field is cleared in either case.
            if (container != null && fullscreenView != null) {
                container.removeView(fullscreenView);
                container.setVisibility(GONE);
            }
            fullscreenView = null;
        }
    }
}
