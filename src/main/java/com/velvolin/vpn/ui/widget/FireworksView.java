/*
 * Draws a burst of rayCount short segments around the view centre, each along the vertical centre
 * line and rotated 60° from the previous one. Nothing is drawn until playAnimation sets playing.
 * The animation first moves each ray's tip from half height to the top. The ray's base then
 * follows to the top while the view scales up to 1.3, and finally the view fades out over 200 ms.
 * Stroke width, duration, ray count and a starting rotation style come from XML attributes.
 */
package com.velvolin.vpn.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.orgvpn.R;

/**
 * 烟花特效
 */
public class FireworksView extends View {

    /**
     * 1 turns the whole burst by -150°, 2 by 30°, any other value leaves it unrotated.
     */
    private int style = 1;
    private int startY;     //起点终点坐标
    private int startX;
    private int endX;
    private int endY;
    private int baseY;      //射线起点的纵坐标
    private int tipY;       //射线末端的纵坐标

    private Paint paint;
    private int viewHeight;
    private int viewWidth;

    private int rayCount = 6;       //射线的数量
    private int strokeWidth = 6;
    private int duration = 400;     // 动画时长

    /**
     * Never cleared, so after one play the view keeps drawing, though its alpha has ended at 0.
     */
    boolean playing = false;        // 是否开始绘制

    public FireworksView(Context context) {
        this(context, null);
    }

    public FireworksView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FireworksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A missing style yields 0, which means no initial rotation.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FireworksView);
        strokeWidth = ta.getInt(R.styleable.FireworksView_fw_stroke_width, 6);
        duration = ta.getInt(R.styleable.FireworksView_fw_duration, 400);
        rayCount = ta.getInt(R.styleable.FireworksView_fw_ray_count, 6);
        style = ta.getInt(R.styleable.FireworksView_fw_style, 0);
        ta.recycle();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#FFFF6F6F"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        tipY = 0;
        // The rays begin at half height, where playAnimation's first animator also starts.
        baseY = viewHeight >> 1; // 一半处点燃
    }

    // 延迟播放
    public void playDelayed(int delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                playAnimation();
            }
        }, delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 播放中才绘制，不然都是虚无view
        if (playing) {
            super.onDraw(canvas);
            if (style == 1) {
                canvas.rotate(-150, viewWidth / 2, viewHeight / 2);
            } else if (style == 2) {
                canvas.rotate(30, viewWidth / 2, viewHeight / 2);
            }
            // Saved after the style rotation, so restore undoes only the per-ray turns.
            canvas.save();
            for (int i = 0; i < rayCount; i++) {
                // With the default of 6 rays the 60° turns cover a full circle; other counts leave
                // a gap or overlap.
                drawSpark(canvas);
                // 每画一条射线旋转60度
                canvas.rotate(60, viewWidth / 2, viewHeight / 2);
            }
            canvas.restore();
        }
    }

    /**
     * Fills the coordinate fields and draws one vertical ray with a dot at each end; the canvas
     * rotation places it in its direction.
     */
    private void drawSpark(Canvas canvas) {
        startX = viewWidth >> 1;
        startY = baseY;
        endX = viewWidth >> 1;
        endY = tipY;
        // 绘制射线
        canvas.drawLine(startX, startY, endX, endY, paint);
        // 绘制起点
        canvas.drawCircle(startX, startY, strokeWidth >> 1, paint);
        // 绘制终点
        canvas.drawCircle(endX, endY + (strokeWidth >> 2), strokeWidth >> 1, paint);
    }

    private void playAnimation() {
        playing = true;

        //1. 末端点从中间升至顶部
        ValueAnimator tipAnimator = ValueAnimator.ofInt(viewHeight >> 1, 0); // 动画从一半到顶部
        tipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 每次更新都重新绘制
                tipY = (int) animation.getAnimatedValue();
                invalidate();
                // Once the tip nears the top, the base is lifted 15 px, close to the value
                // baseAnimator starts from, so the ray does not jump.
                if (tipY <= 8) {
                    baseY = (viewHeight >> 1) - 15;
                }
            }
        });
        tipAnimator.setDuration(duration);

        //2. 起点随后升至顶部，射线收缩
        ValueAnimator baseAnimator = ValueAnimator.ofInt((viewHeight >> 1) - 17, 0);
        baseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                baseY = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        baseAnimator.setDuration(duration);

        //3. 缩放动效 X Y
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.3f);
        scaleXAnimator.setDuration(duration);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.3f);
        scaleYAnimator.setDuration(duration);

        //4. 渐隐
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0f);
        alphaAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        // The scale animators start together with baseAnimator, after tipAnimator, and the fade
        // follows baseAnimator, so with the default duration the whole run takes 400 + 400 + 200 =
        // 1000 ms.
        animatorSet.play(baseAnimator).after(tipAnimator).with(scaleXAnimator).with(scaleYAnimator);
        animatorSet.play(alphaAnimator).after(baseAnimator);
        animatorSet.start();
    }
}
