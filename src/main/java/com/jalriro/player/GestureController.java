package com.jalriro.player;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import app.player.ui.ViewIds;

/**
 * Base of the player's drag gestures. onTouch records where a touch starts; isMoving tells when
 * the finger has left the touch slop and fixes the drag's direction for the rest of the touch.
 * A subclass that acts on the drag sets moved, so the player can tell a drag from a tap.
 */
public class GestureController implements View.OnTouchListener {

    protected View rootView;

    protected StyledPlayerView playerView;

    protected ExoPlayer player;

    protected float startX;

    protected float startY;

    // "vertical" or "horizontal" once the drag has left the slop, else null
    protected String direction;

    protected boolean moved;

    private final int touchSlop;

    public GestureController(View rootView, StyledPlayerView playerView, ExoPlayer player) {
        this.rootView = rootView;
        this.playerView = playerView;
        this.player = player;
        this.touchSlop = ViewConfiguration.get(playerView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            direction = null;
            moved = false;
        }
        return moved;
    }

    protected boolean isMoving(MotionEvent event) {
        float dx = Math.abs(event.getX() - startX);
        float dy = Math.abs(event.getY() - startY);
        if (direction == null) {
            if (dx <= touchSlop && dy <= touchSlop) {
                return false;
            }
            direction = dx > dy ? "horizontal" : "vertical";
        }
        return true;
    }

    /**
     * The player's lock button is selected while the screen is locked.
     */
    protected boolean isLocked() {
        View lock = rootView.findViewById(ViewIds.lock);
        return lock != null && lock.isSelected();
    }
}
