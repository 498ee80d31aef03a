/*
 * Loads an animation resource and starts it on a view; an optional AnimationCallback is wrapped in
 * the platform listener, so callers hear only start and end.
 */
package com.jalriro.common.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Plays an animation resource on a view.
 */
public final class AnimationUtil {

    public interface AnimationCallback {
        void onAnimationStart(Animation animation);

        void onAnimationEnd(Animation animation);
    }

    /**
     * callback, when not null, hears when the animation starts and ends.
     */
    public static void play(View view, int animRes, AnimationCallback callback) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        if (callback != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                    callback.onAnimationStart(a);
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    callback.onAnimationEnd(a);
                }

                // Repeat events are dropped, since AnimationCallback has no method for them.
                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
        // The listener is attached before starting, so the start event reaches the callback.
        view.startAnimation(animation);
    }
}
