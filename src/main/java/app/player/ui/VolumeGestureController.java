/*
 * Turns a vertical drag that starts on the right half of the player into a change of the music
 * stream volume, showing a progress indicator during the drag. The constructor sizes the progress
 * bar to the stream's maximum and reads the current volume once. After that, ACTION_DOWN takes the
 * last applied volume as the base, each qualifying ACTION_MOVE adds the drag distance, and
 * ACTION_UP hides the indicator.
 */
package app.player.ui;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.UnitUtils;
import com.jalriro.player.GestureController;

public class VolumeGestureController extends GestureController {

    private View indicatorView;

    private ProgressBar progressBar;

    private AudioManager audioManager;

    private int originalVolume;

    private int currentVolume;

    public VolumeGestureController(View rootView, StyledPlayerView playerView, ExoPlayer player) {
        super(rootView, playerView, player);
        this.indicatorView = rootView.findViewById(ViewIds.volumeIndicator);
        this.progressBar = rootView.findViewById(ViewIds.volumeProgressBar);
        this.indicatorView.setVisibility(View.GONE);
        this.audioManager = (AudioManager) playerView.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The bar's maximum also serves as the upper clamp for the volume below.
        this.progressBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.originalVolume = this.currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each drag is measured from the volume the previous drag left, not from a fresh
                // system reading.
                this.originalVolume = this.currentVolume;
                this.progressBar.setProgress(this.originalVolume);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isMoving(event)) {
                    if ("vertical".equals(this.direction) && !this.isLocked()) {
                        // 确认是垂直方向的运动，设置音量
                        int windowWidth = this.playerView.getWidth();
                        float y = event.getY();
                        // Only drags starting right of the midpoint change the volume; the left
                        // half goes to brightness, and a start exactly on the midpoint matches
                        // neither.
                        if (this.startX > windowWidth >> 1) {
                            // 调节音量
                            this.currentVolume = this.originalVolume +
                                    UnitUtils.pxToDp(this.playerView.getContext(), (int) (this.startY - y)) / 20;
                            if (this.currentVolume < 0) {
                                this.currentVolume = 0;
                            }
                            // For example, with a stream maximum of 15, a computed 22 is stored as
                            // 15; downward drags stop at 0.
                            if (this.currentVolume > this.progressBar.getMax()) {
                                this.currentVolume = this.progressBar.getMax();
                            }
                            this.progressBar.setProgress(this.currentVolume);
                            // Flag 0 sets the volume without showing the system volume UI.
                            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.currentVolume, 0);
                            this.indicatorView.setVisibility(View.VISIBLE);
                            this.moved = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                this.indicatorView.setVisibility(View.GONE);
                break;
        }
        return false;
    }

}
