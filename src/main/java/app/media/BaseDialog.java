package app.media;

import android.content.Context;

import java.util.function.Supplier;

/**
 * Base of the cast choices (Chromecast, DLNA): the screen they show on and where the url of the
 * media to cast comes from, asked for each time a cast starts.
 */
public abstract class BaseDialog {

    protected Context context;

    private final Supplier<String> urlSupplier;

    public BaseDialog(Context context, Supplier<String> urlSupplier) {
        this.context = context;
        this.urlSupplier = urlSupplier;
    }

    public String getUrl() {
        return urlSupplier.get();
    }

    public String getMediaUrl() {
        return getUrl();
    }
}
