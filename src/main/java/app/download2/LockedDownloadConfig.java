/*
 * Implements the restricted download feature set: segment decryption always fails, and editing the
 * thread count only shows a notice. The thread count is fixed at 2, while the live and torrent
 * settings are read from the same stored keys and defaults as DownloadConfig. URL and extension
 * checks are handed to the two filter functions passed to the constructor.
 */
package app.download2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.m3u8.ExtXKey;

import download.DownloadFeatures;
import download.DownloadSettings;

import app.resources.IdRes;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Function;

public final class LockedDownloadConfig implements DownloadFeatures {
    private Function<String, Boolean> extensionFilter;
    private Function<String, Boolean> urlFilter;

    public LockedDownloadConfig(Function<String, Boolean> extensionFilter,
                                Function<String, Boolean> urlFilter) {
        this.extensionFilter = extensionFilter;
        this.urlFilter = urlFilter;
    }

    @Override
    public void decryptSegment(File src, File dist, ExtXKey extXKey) {
        // Every call throws this unchecked exception, whatever the arguments are.
        throw new UnsupportedOperationException("only pro version available");
    }

    @Override
    public void editThreadNumber(Activity activity, Consumer<Integer> cb) {
      // The callback is never invoked, so the caller's thread count stays as it was.
      Toast.makeText(activity, "only pro version available", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setupThreadNumberView(Activity activity) {
      View threadNumInput = activity.findViewById(IdRes.threadNumberInput);
      TextView threadNumView = activity.findViewById(IdRes.threadNumberText);

      //ui
      threadNumInput.setVisibility(View.GONE);
      // Only the read-only text is visible. Tapping it shows the same notice instead of opening an
      // editor.
      threadNumView.setVisibility(View.VISIBLE);
      threadNumView.setOnClickListener(v -> {
        //number of thread
        Toast.makeText(activity, "only pro version available", Toast.LENGTH_SHORT).show();
      });
    }

    @Override
    public boolean acceptUrl(String url) {
      return this.urlFilter.apply(url);
    }

    @Override
    public DownloadSettings loadSettings() {
      DownloadSettings config = new DownloadSettings();
      config.fullVersion = false;
      // This value is fixed, regardless of any M3U8_Thread_Number value that DownloadConfig saved
      // earlier.
      config.threadNumber = 2;
      config.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
      config.liveTimeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 60 * 1000);
      config.torrentDownloadKbLimit = KeyValueUtil.getInt("Torrent_DownloadKb_Limit", 10240);
      config.torrentUploadKbLimit = KeyValueUtil.getInt("Torrent_UploadKb_Limit", 10);
      return config;
    }

    @Override
    public boolean acceptExtension(String url) {
      return this.extensionFilter.apply(url);
    }
}
