package app.player.ui;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.common.util.UnitUtils;
import com.jalriro.player.GestureController;

public class SeekGestureController extends GestureController {

    private View indicatorView;
    private ImageView arrowIcon;
    private TextView seekText;

    private long originalPosition = 0L;
    /**
     * Offset in seconds, signed; it is negative when dragging left.
     */
    private long seekOffset;

    public SeekGestureController(View rootView, StyledPlayerView playerView, ExoPlayer player) {
        super(rootView, playerView, player);
        this.indicatorView = rootView.findViewById(ViewIds.seekIndicator);
        this.arrowIcon = rootView.findViewById(ViewIds.seekArrow);
        this.seekText = rootView.findViewById(ViewIds.seekText);
        this.indicatorView.setVisibility(View.GONE);
    }

    private boolean hasLocalSource() {
        // 判断媒体文件是否是本地文件，如果是本地文件允许手势跳转并预览
        MediaItem mediaItem = player.getCurrentMediaItem();
        // With nothing loaded, the source counts as non-local, so there is no pause and no
        // preview.
        if (mediaItem == null) {
            return false;
        }
        Uri uri = mediaItem.localConfiguration.uri;
        return uri.toString().startsWith("file://") ||
                uri.toString().startsWith("content://");
    }

    private void seekToPreviewPosition() {
        if (seekOffset != 0 && player.getPlaybackState() == Player.STATE_READY) {
            // For example, an originalPosition of 60000 ms and an offset of -12 seeks to 48000 ms.
            player.seekTo(originalPosition + seekOffset * 1000L);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        super.onTouch(v, event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 记录当前播放位置
                this.originalPosition = this.player.getCurrentPosition();
                // Reset so that a tap without a drag leaves seekOffset at 0, and the seek on
                // release does nothing.
                this.seekOffset = 0L;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isMoving(event)) {
                    if ("horizontal".equals(this.direction) && !this.isLocked()) {
                        // 确认是水平方向的运动，设置播放进度预览
                        if (this.hasLocalSource() && this.player.isPlaying()) {
                            // 先停止播放
                            this.player.pause();
                        }
                        float x = event.getX();
                        // Three dp per second with integer division: a 300 dp drag to the right
                        // gives +100, and a 2 dp drag gives 0.
                        this.seekOffset = UnitUtils.pxToDp(v.getContext(), ((int) (x - this.startX))) / 3; // 播放的进度偏移量
                        if (x > this.startX) {
                            // 播放进度正向偏移，预览画面
                            this.arrowIcon.setRotation(0f);
                            // Within 5 ms of the content end there is no forward preview and the
                            // indicator shows +0, though seekOffset keeps its computed value.
                            if (this.player.getCurrentPosition() < this.player.getContentDuration() - 5L) {
                                this.seekText.setText("+" + this.seekOffset);
                                if (this.hasLocalSource()) {
                                    this.seekToPreviewPosition();
                                }
                            } else {
                                this.seekText.setText("+0");
                            }
                        } else {
                            // 播放进度负向偏移，预览画面
                            this.arrowIcon.setRotation(180f);
                            if (this.player.getCurrentPosition() > 0L) {
                                // A negative long already prints its own minus sign, for example
                                // -12.
                                this.seekText.setText("" + this.seekOffset);
                                if (this.hasLocalSource()) {
                                    this.seekToPreviewPosition();
                                }
                            } else {
                                this.seekText.setText("-0");
                            }
                        }
                        this.indicatorView.setVisibility(View.VISIBLE);
                        this.moved = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                this.indicatorView.setVisibility(View.GONE);
                // Local media was already previewed while moving, so it only resumes; other media
                // seeks now.
                if (this.hasLocalSource()) {
                    this.player.play();
                } else {
                    this.seekToPreviewPosition();
                }
                break;
        }
        return false;
    }
}
