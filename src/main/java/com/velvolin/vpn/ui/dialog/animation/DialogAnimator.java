/*
 * Builds and starts a new AnimatorSet on each animate call, so one instance can be reused;
 * setDuration applies only to later calls.
 */
package com.velvolin.vpn.ui.dialog.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.velvolin.vpn.ui.listener.Callback;

/**
 * Newspaper entrance: the view spins three turns while it grows and fades in.
 */
public class DialogAnimator {

    /**
     * Length of the entrance in ms.
     */
    private int duration = 700;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Runs the callback, when given, after the entrance ends.
     */
    public void animate(View view, final Callback callback) {
        AnimatorSet set = new AnimatorSet();
        // The four property animations run together over the same time. The rotation key values
        // drop by 360 at each step, while scale passes 0.1, 0.5 and 1 at evenly spaced points.
        set.playTogether(
                ObjectAnimator.ofFloat(view, "rotation", 1080f, 720f, 360f, 0f),
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "scaleX", 0.1f, 0.5f, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", 0.1f, 0.5f, 1f));
        // Math.abs turns a negative duration such as -300 into 300, because
        // AnimatorSet.setDuration throws on negative values.
        set.setDuration(Math.abs(duration));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after a cancel, so the callback runs in that case too.
                if (callback != null) {
                    callback.run();
                }
            }
        });
        set.start();
    }
}
