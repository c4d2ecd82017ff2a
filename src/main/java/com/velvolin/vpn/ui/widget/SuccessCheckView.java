/*
 * Animates either a spinning arc or a tick built from two rounded bars, chosen by the state field:
 * 2 draws the arc and any other value draws the tick. playSpinAnimation sets state 2 and restarts
 * itself whenever a cycle ends while state is still 2. playFillAnimation or detaching sets state
 * 1, so a running spin stops after its current cycle. Animator updates write arc angles or bar
 * lengths into fields and invalidate, and onDraw reads them. Sizes are given in dp and turned into
 * pixels by dpToPx, which caches the density on first use.
 */
package com.velvolin.vpn.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.orgvpn.R;

/**
 * 成功打勾动画
 *
 */
public class SuccessCheckView extends View {
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * -1 marks the density as not yet read. It is declared before the dp-based fields below, so it
     * is already set when their initialisers call dpToPx.
     */
    private float density = -1;
    private float sweepAngle;
    /**
     * Angles are in degrees for drawArc, where -90 is the top of the circle.
     */
    private float startAngle = -90;

    private int state = 1;

    private final float cornerRadius = dpToPx(1.2f);
    private final float barWidth = dpToPx(3);

    private final float barMaxLength = dpToPx(10);
    private final float barGap = dpToPx(16);

    /**
     * Bar lengths are kept in dp and converted at draw time: the first bar grows to 10 and the
     * second to 20.
     */
    private float fillLength = 0;
    private float secondBarLength = 0;

    private float defaultWidth;
    private float defaultHeight;

    public SuccessCheckView(Context context) {
        this(context, null);
    }

    public SuccessCheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuccessCheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);

        state = 1;

    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(
                attrs, R.styleable.SuccessView);
        // Red and 2.5 dp are used when the attribute is not set, as for views built from code with
        // no attribute set.
        int color = ta.getColor(R.styleable.SuccessView_sv_color, Color.RED);
        float strokeDp = ta.getFloat(R.styleable.SuccessView_sv_stroke_width, 2.5f);
        ta.recycle();

        defaultWidth = dpToPx(50);
        defaultHeight = dpToPx(50);

        fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(0.8f);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(strokeDp));
        strokePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = canvas.getClipBounds();

        float left, right, top, bottom;
        // Takes the largest centred square inside the clip bounds so the arc stays round. For
        // example, a 60 by 40 clip gives left 10 and right 50 at full height.
        if (rect.width() > rect.height()) {
            left = rect.left + rect.width() / 2 - rect.height() / 2;
            right = rect.right - (rect.width() / 2 - rect.height() / 2);
            top = rect.top;
            bottom = rect.bottom;
        } else if (rect.width() < rect.height()) {
            top = rect.top + rect.height() / 2 - rect.width() / 2;
            bottom = rect.bottom - (rect.height() / 2 - rect.width() / 2);
            left = rect.left;
            right = rect.right;

        } else {
            left = rect.left;
            right = rect.right;
            top = rect.top;
            bottom = rect.bottom;
        }
        // Insets by 2 dp on each side to keep the arc's stroke inside the square.
        RectF arcRect = new RectF(left + dpToPx(2), top + dpToPx(2), right - dpToPx(2), bottom - dpToPx(2));

        if (state == 2) {
            canvas.drawArc(arcRect, startAngle, sweepAngle, false, strokePaint);
        } else {
            int centerX, centerY;
            int viewWidth, viewHeight;
            viewWidth = getWidth();
            viewHeight = getHeight();

            centerX = viewWidth / 2;
            centerY = viewHeight / 2;

            // Rotates the canvas 45 degrees about the view centre, so the horizontal and vertical
            // bars below appear as the two slanted strokes of a tick.
            canvas.rotate(45, centerX, centerY);

            // Example: 60px wide and high gives scaledWidth 50 and scaledHeight 42.
            int scaledWidth = (int) (viewWidth / 1.2);
            int scaledHeight = (int) (viewHeight / 1.4);

            RectF rightBar = new RectF();

            if (fillLength > 0) {
                // The horizontal bar grows rightward from its left edge by fillLength dp. At its
                // full 10 dp its right edge is (scaledWidth + barMaxLength) / 2 + barWidth, which
                // equals the vertical bar's right edge, so the two bars meet at the corner.
                rightBar.left = (scaledWidth - barMaxLength) / 2 + barWidth;
                rightBar.right = rightBar.left + dpToPx(fillLength);
                rightBar.top = (scaledHeight + barGap) / 2;
                rightBar.bottom = rightBar.top + barWidth;
                canvas.drawRoundRect(rightBar, cornerRadius, cornerRadius, fillPaint);
            }

            if (secondBarLength > 0) {
                RectF leftBar = new RectF();
                // The vertical bar is anchored at the bottom and grows upward by secondBarLength
                // dp. Its bottom sits 1 px above the horizontal bar's bottom, so the two bars
                // overlap at the join.
                leftBar.bottom = ((scaledHeight + barGap) / 2) + barWidth - 1;
                leftBar.left = (scaledWidth + barMaxLength) / 2;
                leftBar.right = leftBar.left + barWidth;
                leftBar.top = leftBar.bottom - dpToPx(secondBarLength);
                canvas.drawRoundRect(leftBar, cornerRadius, cornerRadius, fillPaint);
            }

            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;
        // An exact size is taken as given. Otherwise the view asks for 50 dp plus padding on each
        // axis, whatever limit the parent sets.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = (int) (getPaddingLeft() + defaultWidth + getPaddingRight());
        }

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = (int) (getPaddingTop() + defaultHeight + getPaddingBottom());
        }
        setMeasuredDimension(width, height);
    }

    public float dpToPx(float dp) {
        if (density == -1.0F) {
            density = getResources().getDisplayMetrics().density;
        }
        // Adds 0.5 but does not truncate, so results stay fractional; for example, density 2 and
        // 10 dp give 20.5.
        return density * dp + 0.5f;
    }

    public void playFillAnimation(final int delay) {
        this.state = 1;
        clearAnimation();
        // A second fill grows the bars from empty again.
        fillLength = 0;
        secondBarLength = 0;
        // The keyframes are spaced evenly over the 500 ms, so the value rises by 10 in the first
        // third and by 20 in each of the next two. Only values above 20 move the bars.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 10, 30, 50);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float animValue = (float) valueAnimator.getAnimatedValue();
                // Values in (20, 30] give the first bar 0 to 10 dp, and values above 30 give the
                // second bar 0 to 20 dp.
                if (animValue > 20 && animValue <= 30) {
                    fillLength = animValue - 20;

                } else if (animValue > 30) {
                    secondBarLength = animValue - 30;
                }
                invalidate();

            }
        });
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Sets both bars to their maximum, which covers a first bar left short when no
                // frame landed on exactly 30.
                fillLength = 10;
                secondBarLength = 20;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        // The delay is the number of milliseconds before the animation begins.
        animator.setStartDelay(delay);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // As a fill does, ends a running spin when its cycle ends.
        state = 1;
    }

    public void playSpinAnimation(final int delay) {
        clearAnimation();
        state = 2;
        // Nine evenly spaced keyframes over 1000 ms give 125 ms each. The value covers 0 to 360 in
        // the first 750 ms and then only 40 more, so each cycle slows near its end.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 60, 120, 180, 240, 300, 360, 375, 400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (float) valueAnimator.getAnimatedValue();
                // The sweep shrinks from 90 while the start angle moves back from -60. For
                // example, progress 120 gives start -180 and sweep -30, and a negative sweep draws
                // counter-clockwise.
                sweepAngle = -progress + 90;
                startAngle = -progress - 60;
                invalidate();
            }
        });
        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // 仍处于旋转状态时循环播放
                if (state == 2) playSpinAnimation(0);
                else {
                    // Otherwise both angles return to -90, the start angle's initial value.
                    sweepAngle = -90;
                    startAngle = -90;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(delay);
        animator.start();
    }
}
