/*
 * Draws one arc whose start angle turns from 0 to 360° in one second while its length grows and
 * shrinks along 30, 60, 120, 90, 60 and 30 degrees. The first onDraw creates and starts both
 * animators. startAnimations then reposts itself every second to restart them, and onDraw keeps
 * invalidating while either one runs, which gives a continuous spinning loader.
 */
package com.velvolin.vpn.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class PointToLineRotate extends View {
    private float pi = 3.141593F; //圆周率

    private float startAngle = 0; //扫描的起始角度
    private float sweepAngle = 0; //扫描的长度
    private float baseAngle = 0; //位移的角度
    private int strokeWidth = 13;

    private Paint paint;

    private ValueAnimator rotateAnimator, sweepAnimator;

    public PointToLineRotate(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#1de9b6"));
    }

    /**
     * The first call creates the animators, and the create methods start them; each later call
     * restarts the existing ones.
     */
    private void startAnimations() {

        if (rotateAnimator == null) {
            rotateAnimator = createRotateAnimator(new float[]{0, 360});
        } else {
            rotateAnimator.start();
        }

        if (sweepAnimator == null) {
            sweepAnimator = createSweepAnimator(new float[]{30, 60, 120, 90, 60, 30});
        } else {
            sweepAnimator.start();
        }

        // Reschedules itself after one rotation period, so both animators restart every second for
        // as long as posted runnables are run.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimations();
                invalidate();
            }
        }, rotateAnimator.getDuration());
    }

    private ValueAnimator createSweepAnimator(float[] value) {
        ValueAnimator sweepAnimator = ValueAnimator.ofFloat(value);
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.setDuration(1000);
        sweepAnimator.start();
        return sweepAnimator;
    }

    private ValueAnimator createRotateAnimator(float[] value) {
        ValueAnimator rotateAnimator = ValueAnimator.ofFloat(value);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(1000);
        rotateAnimator.start();
        return rotateAnimator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = new RectF();
        // Insets by half the stroke so the arc is not clipped at the edges; 13 / 2 is 6 in integer
        // division.
        rect.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);

        if (rotateAnimator == null) {
            startAnimations();
        }

        // The sweep is negated, so the arc extends counter-clockwise from its start; at 500 ms the
        // sweep is 105 (halfway between 120 and 90) and the start angle 180.
        sweepAngle = -(Float) sweepAnimator.getAnimatedValue();
        startAngle = (Float) rotateAnimator.getAnimatedValue();

        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);

        // Requests the next frame only while an animator runs; the posted restart wakes drawing
        // again.
        if (sweepAnimator.isRunning() || rotateAnimator.isRunning()) {
            invalidate();
        }
    }
}
