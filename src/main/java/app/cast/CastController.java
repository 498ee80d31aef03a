/*
 * Wires Chromecast casting into a dialog. The constructor adds a hidden route button to the given
 * container and registers a cast-state listener and a session listener on the shared CastContext.
 * When a session starts, the URL from getUrl() is loaded on the receiver as a buffered stream,
 * with its content type worked out from the URL. The connected flag tracks the session from start
 * to end. release() must be called to remove both listeners.
 */
package app.cast;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.jalriro.common.util.FileReset;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import app.media.BaseDialog;

/**
 * Chromecast投屏控制器
 */
public class CastController extends BaseDialog {
    private static final String TAG = "CastController";
    private MediaRouteButton routeButton;
    private CastContext castContext;
    private CastStateListener stateListener;
    private SessionManagerListener<Session> sessionListener;
    /**
     * Written from the session callbacks and read through isConnected(), so it is volatile. It
     * becomes true in onSessionStarted and false only in onSessionEnded.
     */
    private volatile boolean connected = false;

    private ViewGroup container;

    /**
     * The button is added but GONE, so it never shows; triggerRouteClick() clicks it in code. A
     * failure in setupCast is shown as a toast instead of thrown, so the object is still built
     * even if castContext stays null.
     */
    public CastController(Context context, ViewGroup container, Supplier<String> urlFactory) {
        super(context, urlFactory);
        this.container = container;
        routeButton = new MediaRouteButton(context);
        routeButton.setVisibility(View.GONE);
        container.addView(routeButton);
        try {
            setupCast();
        } catch (Exception e) {
            Toast.makeText(context, "init chromecast failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupCast() {
        // Binds the route selector to the button, so a click opens the device chooser.
        CastButtonFactory.setUpMediaRouteButton(context, routeButton);
        castContext = CastContext.getSharedInstance(context);
        stateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int state) {
                Log.d(TAG, "Chromecast投屏onCastStateChanged=" + state);
            }
        };
        // Only onSessionStarted and onSessionEnded change state; the other callbacks just log.
        sessionListener = new SessionManagerListener<>() {
            @Override
            public void onSessionEnded(@NonNull Session session, int error) {
                Log.d(TAG, "Chromecast投屏onSessionEnded=" + error);
                connected = false;
            }

            @Override
            public void onSessionEnding(@NonNull Session session) {
                Log.d(TAG, "Chromecast投屏onSessionEnding");
            }

            @Override
            public void onSessionResumeFailed(@NonNull Session session, int error) {
                Log.d(TAG, "Chromecast投屏onSessionResumeFailed=" + error);
            }

            @Override
            public void onSessionResumed(@NonNull Session session, boolean wasSuspended) {
                Log.d(TAG, "Chromecast投屏onSessionResumed=" + wasSuspended);
            }

            @Override
            public void onSessionResuming(@NonNull Session session, @NonNull String sessionId) {
                Log.d(TAG, "Chromecast投屏onSessionResuming=" + sessionId);
            }

            @Override
            public void onSessionStartFailed(@NonNull Session session, int error) {
                Log.d(TAG, "Chromecast投屏onSessionStartFailed=" + error);
            }

            @Override
            public void onSessionStarted(@NonNull Session session, @NonNull String sessionId) {
                Log.d(TAG, "Chromecast投屏onSessionStarted=" + sessionId);
                // The flag is set before the URL check, so a session with an empty URL still
                // counts as connected but loads nothing.
                connected = true;
                final String url = getUrl();
                final String mimeType = FileReset.toMimeType(url);
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                // The cast assumes the session manager hands this listener a CastSession.
                final var remoteMediaClient = ((CastSession) session).getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    Toast.makeText(context, "fail to get remoteMediaClient", Toast.LENGTH_SHORT).show();
                } else {
                    final var builder = new MediaInfo.Builder(url);
                    builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                    builder.setContentType(mimeType);
                    // Autoplay is true and the start position is 0 ms, so playback begins at the
                    // start of the media.
                    remoteMediaClient.load(builder.build(), true, 0);
                    Log.d(TAG, "Chromecast投屏 mediaUrl=" + url);
                    Toast.makeText(context, "cast success", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSessionStarting(@NonNull Session session) {
                Log.d(TAG, "Chromecast投屏onSessionStarting");
            }

            @Override
            public void onSessionSuspended(@NonNull Session session, int reason) {
                Log.d(TAG, "Chromecast投屏onSessionSuspended=" + reason);
            }
        };
        // These registrations stay live until release() removes them from this same context.
        castContext.addCastStateListener(stateListener);
        castContext.getSessionManager().addSessionManagerListener(sessionListener);
        Log.d(TAG, "Chromecast投屏初始化");
    }

    /**
     * The null check makes a second call do nothing. The listener fields and the hidden button are
     * kept; only the context reference is cleared.
     */
    public void release() {
        if (castContext != null) {
            castContext.removeCastStateListener(stateListener);
            castContext.getSessionManager().removeSessionManagerListener(sessionListener);
            castContext = null;
            Log.d(TAG, "Chromecast投屏销毁");
        }
    }

    /**
     * Opens the same route chooser a tap on the button would.
     */
    public void triggerRouteClick() {
        routeButton.performClick();
    }

    public boolean isConnected() {
        return connected;
    }
}
