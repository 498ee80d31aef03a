package app.core;

import android.app.Activity;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tincat.browser.Browser;

import java.io.File;
import java.util.function.Consumer;

import app.facebook.VideoParser;
import app.net.AdActions;
import res.ViewIds;
import ui.ProVersion;

/**
 * Premium features of the browser: the gate in front of them, and the media extraction behind it.
 */
public final class AppHelper {

    /**
     * Runs the action for pro users; everyone else is offered the pro version instead.
     */
    public static void runIfPremium(Activity activity, Runnable action) {
        if (AdActions.isProUser()) {
            action.run();
        } else {
            ProVersion.open(activity);
        }
    }

    /**
     * Adds what the site's own parser finds to the media the page script found; the callback gets
     * the page's media unchanged when no parser knows the site.
     */
    public static void extractVideos(Activity activity, String pageUrl, JSONObject medias, Consumer<JSONObject> callback) {
        VideoParser parser = VideoParser.createParser(pageUrl);
        if (parser == null) {
            callback.accept(medias);
            return;
        }
        File savePath = new File(activity.getCacheDir(), "extract");
        savePath.mkdirs();
        // the parsers read what the page's own web view captured
        Browser browser = activity.findViewById(ViewIds.browser);
        parser.parse(browser.getCurrTab().getCurrPage().getWebView(), pageUrl, medias, savePath.getAbsolutePath(), callback);
    }
}
