/*
 * Lets the user mark a start and an end playback position, then keeps the player inside that
 * range. The set-start and set-end buttons copy the player's current position and show it on the
 * button. The monitor button checks the range, hides the panel and starts one background thread;
 * every 500 ms that thread posts a position check to the UI thread, which seeks back to the start
 * whenever playback leaves the range. The volatile monitoring flag is shared between the click
 * handlers and that thread, and clearing it through stopMonitoring or the done button ends the
 * loop on its next pass.
 */
package app.player.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.jalriro.common.util.ThreadUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ClipRangeView extends FrameLayout {

    private static final String TAG = "ClipRangeView";

    private long startPosition;

    private long endPosition;

    /**
     * Volatile so the loop thread sees a stop made on the UI thread; it also keeps a second
     * monitor thread from being started.
     */
    private volatile boolean monitoring = false;

    private Player player;

    // 完成按钮的额外执行逻辑
    private Runnable finishCallback;

    public ClipRangeView(Context context, Player player) {
        super(context);

        // In a layout editor preview the constructor stops before inflating the layout or storing
        // the player.
        if (isInEditMode()) {
            return;
        }

        this.player = player;

        View view = LayoutInflater.from(context).inflate(LayoutIds.clipRangeLayout, null);
        addView(view);

        view.findViewById(ViewIds.closeButton).setOnClickListener(this::onCloseClick);

        view.findViewById(ViewIds.doneButton).setOnClickListener(this::onDoneClick);
        view.findViewById(ViewIds.monitorButton).setOnClickListener(v -> this.onMonitorClick(player, v));
        view.findViewById(ViewIds.setStartButton).setOnClickListener(v -> this.onSetStartClick(player, v));
        view.findViewById(ViewIds.setEndButton).setOnClickListener(v -> this.onSetEndClick(player, v));
    }

    /**
     * Formats a position in milliseconds, e.g. 90000 ms as 00:01:30.
     */
    private String formatTime(long time) {
        Date date = new Date();
        date.setTime(time);
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        // UTC keeps the local time zone offset out of the result, so the millisecond count reads
        // as elapsed time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Only hides the panel; an active monitor keeps correcting the position.
     */
    private void onCloseClick(View view) {
        this.setVisibility(GONE);
    }

    private void onDoneClick(View view) {
        this.stopMonitoring();
        this.setVisibility(GONE);
        if (finishCallback != null) {
            finishCallback.run();
        }
    }

    private void onMonitorClick(Player player, View view) {
        // Both positions start at 0, so monitoring is refused until an end later than the start
        // has been set.
        if (endPosition <= startPosition) {
            Toast.makeText(getContext(), "end point cannot be less than start point", Toast.LENGTH_SHORT).show();
            return;
        }
        // 隐藏范围编辑窗口
        this.setVisibility(GONE);

        // 启动异步监控播放位置的线程
        if (!this.monitoring) {
            this.monitoring = true;
            Thread thread = new Thread(() -> this.monitorLoop(player));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            Log.d(TAG, "开始监控播放进度");
        }
    }

    private void monitorLoop(Player player) {
        while (this.monitoring) {
            // Player calls are posted to the UI thread; the cast requires the view's context to be
            // an Activity.
            ThreadUtil.runOnUi((Activity) getContext(), () -> this.correctPosition(player));
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                // An interrupt also ends the loop.
                break;
            }
        }
        Log.d(TAG, "结束监控播放进度");
    }

    private void correctPosition(Player player) {
        // 校正播放位置
        long p = player.getCurrentPosition();
        // For example, with a range of 10000 to 25000 ms, a position of 25600 or 9000 seeks back
        // to 10000, while 18000 is left alone.
        if (p < startPosition || p > endPosition) {
            player.seekTo(startPosition);
        }
    }

    private void onSetStartClick(Player player, View view) {
        // The clicked button itself displays the captured time.
        this.startPosition = player.getCurrentPosition();
        ((TextView) view).setText(this.formatTime(this.startPosition));
    }

    private void onSetEndClick(Player player, View view) {
        this.endPosition = player.getCurrentPosition();
        ((TextView) view).setText(this.formatTime(this.endPosition));
    }

    public long getEndPosition() {
        return endPosition;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setFinishCallback(Runnable finishCallback) {
        this.finishCallback = finishCallback;
    }

    public void stopMonitoring() {
        this.monitoring = false;
    }


}
