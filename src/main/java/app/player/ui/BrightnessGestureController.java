/*
 * Turns a vertical drag that starts on the left half of the player into a change of screen
 * brightness, showing a progress indicator while the finger moves. The constructor reads the
 * device brightness once into both fields. After that, each ACTION_DOWN takes the last applied
 * value as the new base, each qualifying ACTION_MOVE adds the drag distance to that base, and
 * ACTION_UP hides the indicator. Drag state such as startX, startY, direction and moved is
 * inherited from GestureController, whose onTouch runs before the switch.
 */
package app.player.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.DeviceUtils;
import com.jalriro.common.util.UnitUtils;
import com.jalriro.player.GestureController;

public class BrightnessGestureController extends GestureController {

    private View indicatorView;

    private ProgressBar progressBar;

    /**
     * Brightness at the start of the current drag; every move is measured from it, not from the
     * previous move.
     */
    private int originalBrightness;

    private int currentBrightness;

    public BrightnessGestureController(View rootView, StyledPlayerView playerView, ExoPlayer player) {
        super(rootView, playerView, player);
        this.indicatorView = rootView.findViewById(ViewIds.brightnessIndicator);
        this.progressBar = rootView.findViewById(ViewIds.brightnessProgressBar);
        this.indicatorView.setVisibility(View.GONE);
        this.currentBrightness = this.originalBrightness = DeviceUtils.getScreenBrightness(playerView.getContext());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        // Masking strips the pointer index bits, so the switch compares only the action code.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.originalBrightness = this.currentBrightness;
                this.progressBar.setProgress(this.originalBrightness);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isMoving(event)) {
                    if ("vertical".equals(this.direction) && !this.isLocked()) {
                        // 确认是垂直方向的运动，设置亮度
                        int windowWidth = this.playerView.getWidth();
                        float y = event.getY();
                        // Only drags beginning left of the midpoint adjust brightness;
                        // VolumeGestureController takes starts right of it, and a start exactly on
                        // the midpoint matches neither.
                        if (this.startX < windowWidth >> 1) {
                            // 调节亮度
                            this.currentBrightness = this.originalBrightness +
                                    UnitUtils.pxToDp(v.getContext(), (int) (this.startY - y)) / 2;
                            // Clamped to 1..255. For example, a base of 100 and a 400 dp upward
                            // drag gives 100 + 200 = 300, which is stored as 255, while dragging
                            // down never goes below 1.
                            if (this.currentBrightness < 1) {
                                this.currentBrightness = 1;
                            }
                            if (this.currentBrightness > 255) {
                                this.currentBrightness = 255;
                            }
                            this.progressBar.setProgress(this.currentBrightness);
                            // The cast requires the player view's context to be an Activity.
                            DeviceUtils.setScreenBrightness((Activity) this.playerView.getContext(), this.currentBrightness);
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
        // Returning false leaves the event unconsumed for other handlers.
        return false;
    }

}
