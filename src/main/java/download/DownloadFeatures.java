package download;

import android.app.Activity;

import com.jalriro.download.m3u8.ExtXKey;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.function.Consumer;

/**
 * What the download engine asks of the installed edition (DownloadConfig or LockedDownloadConfig,
 * chosen at start by the pro status); DownloadTasks holds it as its listener.
 */
public interface DownloadFeatures {

    /** Decrypts one HLS segment with the key saved beside it. */
    void decryptSegment(File src, File dist, ExtXKey extXKey) throws IOException, GeneralSecurityException;

    void editThreadNumber(Activity activity, Consumer<Integer> cb);

    /** Shows the editable or the fixed thread count on a screen. */
    void setupThreadNumberView(Activity activity);

    /** The TS live-stream url filter. */
    boolean acceptUrl(String url);

    DownloadSettings loadSettings();

    /** The FLV live-stream url filter. */
    boolean acceptExtension(String url);
}
