/*
 * Serves one local video over HTTP so that other devices can play it by URL. startVideoServer
 * reads the content URI's size and display name and passes them, with the URI and MIME type, to
 * the service in intent extras. It then returns the URL built from the device IP, port 58080 and
 * the encoded name. onStartCommand turns those extras into a VideoServerConfig and replaces any
 * running server with a new one. onDestroy stops the server.
 */
package app.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.FileReset;
import com.jalriro.common.util.UriHelper;

import app.server.VideoServer;
import app.server.VideoServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 视频Web服务，提供Url形式视频播放
 */
public class WebServerService extends Service {
    private static final String TAG = "WebServerService";
    private VideoServer server;

    /**
     * Port 58080 must match the one used in onStartCommand. URLEncoder does form encoding, so "my
     * clip.mp4" becomes "my+clip.mp4". UTF-8 is a charset every JVM must support, so the catch
     * only wraps a checked exception.
     */
    private static String buildUrl(Context context, String fileName) {
        try {
            return "http://" + DeviceUtils.getIpAddress(context) + ":58080/" + URLEncoder.encode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 启动服务器，并且返回播放地址
     */
    public static String startVideoServer(Context context, Uri uri) {
        Intent intent = new Intent(context, WebServerService.class);
        intent.putExtra("videoUri", uri.toString());
        // The result must hold exactly two values, in the order asked: size, then display name. On
        // any other result, null is returned and no service is started.
        final var fileInfo = UriHelper.queryMeta(context, uri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
        if (fileInfo == null || fileInfo.length != 2) {
            Toast.makeText(context, "fail to read file info", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Long.valueOf throws NumberFormatException if the size column is not numeric.
        intent.putExtra("fileLength", Long.valueOf(fileInfo[0]));
        intent.putExtra("fileName", fileInfo[1]);
        intent.putExtra("mimeType", FileReset.toMimeType(fileInfo[1]));
        context.startService(intent);
        // startService is asynchronous, so the URL is returned before the server is listening.
        return buildUrl(context, fileInfo[1]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Web服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "web服务死亡");
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final var config = new VideoServerConfig();
        config.uri = Uri.parse(intent.getStringExtra("videoUri"));
        config.fileName = intent.getStringExtra("fileName");
        config.fileLength = intent.getLongExtra("fileLength", 0);
        config.mimeType = intent.getStringExtra("mimeType");
        // Only the latest file is served; a new start command stops the previous server first.
        if (server != null) {
            server.stop();
            server = null;
        }
        try {
            server = new VideoServer(getApplicationContext(), 58080, config);
            server.start(5000, false);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        Log.d(TAG, "添加视频: " + buildUrl(this, config.fileName));
        return START_NOT_STICKY;
    }
}
