/*
 * Draws a pulsing ripple from three identical 180dp ring images stacked at the centre of this
 * layout, each looping a scale-up-and-fade forever. A Handler staggers their start times so the
 * rings pulse out of step. The ripple starts as soon as the view is built. stopRipple drops
 * pending starts and clears every ring's animation, and startRipple can run the sequence again.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvolin.vpn.util.DensityUtil;
import com.orgvpn.R;

public class RippleView extends RelativeLayout {

    /**
     * Created with no Looper argument, so the Handler uses the Looper of the thread building the
     * view, and the delayed starts run on that thread.
     */
    private Handler handler = new RippleHandler();

    /**
     * Each ring gets its own AnimationSet instance, so each ring's timing is independent of the
     * others.
     */
    private AnimationSet rippleAnimOne;
    private AnimationSet rippleAnimTwo;
    private AnimationSet rippleAnimThree;
    private ImageView rippleThree;
    private ImageView rippleTwo;
    private ImageView rippleOne;

    public RippleView(Context context) {
        super(context);
        initRipples(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRipples(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRipples(context, attrs);
    }

    private void initRipples(Context context, AttributeSet attrs) {
        rippleOne = new ImageView(context);
        rippleTwo = new ImageView(context);
        rippleThree = new ImageView(context);
        rippleOne.setBackgroundResource(R.drawable.ic_ripple);
        rippleTwo.setBackgroundResource(R.drawable.ic_ripple);
        rippleThree.setBackgroundResource(R.drawable.ic_ripple);
        // One LayoutParams object is shared by all three rings, so all get the same 180dp square
        // centred in this layout.
        LayoutParams rippleOneLp = new LayoutParams(DensityUtil.dpToPx(context, 180f), DensityUtil.dpToPx(context, 180f));
        rippleOneLp.addRule(CENTER_IN_PARENT);
        addView(rippleOne, rippleOneLp);
        // Rings are added in order one, two, three, so ring three is drawn on top.
        addView(rippleTwo, rippleOneLp);
        addView(rippleThree, rippleOneLp);
        rippleAnimOne = createRippleSet();
        rippleAnimTwo = createRippleSet();
        rippleAnimThree = createRippleSet();
        startRipple();
    }

    /**
     * 波纹动画效果（带透明度变化）
     */
    private AnimationSet createRippleSet() {
        // Passing true makes the scale and alpha children share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        // Grows from 1.0x to 1.2x around the ring's own centre (pivot at 0.5 of its size) while
        // alpha drops from 1 to 0.1, each step over 1800 ms and repeating forever.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1800);
        scaleAnimation.setRepeatCount(AnimationSet.INFINITE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.1f);
        alphaAnimation.setDuration(1800);
        alphaAnimation.setRepeatCount(AnimationSet.INFINITE);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        return set;
    }

    public void startRipple() {
        rippleOne.startAnimation(rippleAnimOne);
        // Message codes 2 and 3 start rings two and three 600 ms and 1200 ms later, one third and
        // two thirds of the 1800 ms cycle, so the three pulses are evenly spaced.
        handler.sendEmptyMessageDelayed(2, 600);
        handler.sendEmptyMessageDelayed(3, 1200);
    }

    public void stopRipple() {
        // Rings two and three not started yet stay still.
        handler.removeCallbacksAndMessages(null);
        rippleOne.clearAnimation();
        rippleTwo.clearAnimation();
        rippleThree.clearAnimation();
    }

    class RippleHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // The codes match the values sent in startRipple. Any other message code is ignored.
            switch (msg.what) {
                case 2: {
                    rippleTwo.startAnimation(rippleAnimTwo);
                    break;
                }
                case 3: {
                    rippleThree.startAnimation(rippleAnimThree);
                    break;
                }
            }
        }
    }
}
