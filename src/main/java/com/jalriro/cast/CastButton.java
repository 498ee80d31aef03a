package com.jalriro.cast;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalriro.common.util.DialogHelper;

import java.io.File;
import java.util.function.Supplier;

import app.R;
import app.cast.CastController;
import app.dlna.DlnaCastDialog;
import app.media.WebServerService;

/**
 * The cast button of the player and the media lists: a tap (or startCast) offers Chromecast or a
 * DLNA renderer and casts the media the provider names. A local file is first served over HTTP
 * (WebServerService), so the device can fetch it. The button holds Chromecast's hidden route
 * button.
 */
public class CastButton extends FrameLayout {

    private Supplier<String> mediaProvider = () -> null;

    private CastController castController;

    private DlnaCastDialog dlnaCastDialog;

    public CastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context, null, 0, R.style.BarButton);
        label.setText("Cast");
        addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        setOnClickListener(v -> startCast());
    }

    public void setMediaProvider(Supplier<String> mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    public void startCast() {
        DialogHelper.select(getContext(), null, new String[]{"Chromecast", "DLNA"}, i -> {
            if (i == 0) {
                if (castController == null) {
                    castController = new CastController(getContext(), this, this::getMediaUrl);
                }
                castController.triggerRouteClick();
            } else {
                // discovery starts with the dialog object and goes on until release
                if (dlnaCastDialog == null) {
                    dlnaCastDialog = new DlnaCastDialog(getContext(), this::getMediaUrl);
                }
                dlnaCastDialog.show();
            }
        });
    }

    /**
     * An http(s) url as it is; a local file (path, file:// or content://) as the url of the video
     * server, or null when it cannot be served.
     */
    private String getMediaUrl() {
        String url = mediaProvider.get();
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        return WebServerService.startVideoServer(getContext(), uri);
    }

    public void release() {
        if (castController != null) {
            castController.release();
            castController = null;
        }
        if (dlnaCastDialog != null) {
            dlnaCastDialog.destroy();
            dlnaCastDialog = null;
        }
    }
}
