/*
 * Draws a vertical wheel of strings: the centre item at full size and opacity, and the neighbours
 * spaced 2.8 × minTextSize apart, shrinking and fading with distance. startSpinning sets state 1
 * and runs a chain of steps on the Handler, one every 50 ms. Each step changes the speed, adds it
 * to scrollOffset, and rotates the list by one item whenever the offset passes half a slot.
 * setSelectedStr either selects at once when idle, or switches state to 2 so that the next step
 * selects the value. selectByValue rotates the list so the match sits at the middle index,
 * notifies the listener, and resets to idle.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AutoPickerView extends View {
    /**
     * Base step growth; jitterAcceleration adds more than 3 and at most 6, so the value used lies
     * in (5, 8].
     */
    private float acceleration = 2; //加速度
    /**
     * Pixels added to scrollOffset per 50 ms step; reset puts it back to 20.
     */
    private float velocity = 20; //转速
    private List<String> items;
    private OnSelectListener selectListener;
    private ResetTask resetTask;
    private Timer timer;

    Handler handler;
    /**
     * Index of the centred item; setSelectedPosition rotates the list so this equals items.size()
     * / 2.
     */
    private int selectedIndex;
    /**
     * Steps since the spin started; tickCount * 50 is the elapsed time in ms that tick() uses for
     * its phases.
     */
    private int tickCount;
    private Paint textPaint;

    /**
     * Replaced in onMeasure by a quarter of the view height, with the minimum set to half of that.
     */
    private float maxTextSize = 80; // px
    private float minTextSize = 40; // px

    private float maxAlpha = 255; // 透明度
    private float minAlpha = 120f;

    private int textColor = Color.parseColor("#FFFFFF");


    /**
     * Vertical shift in px applied to every item; tick() keeps it within half a slot of zero by
     * rotating the list.
     */
    private float scrollOffset = 0;

    private int viewHeight;
    private int viewWidth;

    /**
     * Checked by each posted step to choose between stepping again (1) and selecting targetValue
     * (2).
     */
    private int state;


    /**
     * Compared as a decimal string with the centred item; 0 after reset.
     */
    private int targetValue;

    /**
     * Drawing waits until onMeasure has set the sizes that the layout math divides.
     */
    private boolean measured = false;

    public interface OnSelectListener {
        public void onSelected(String selected);
    }

    public AutoPickerView(Context context) {
        super(context);
        this.state = 3; //3待命，1滚动中，2滚动中已收到目标值
        handler = new PickerHandler(this);
        init();
    }

    public AutoPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.state = 3; //3待命，1滚动中，2滚动中已收到目标值
        handler = new PickerHandler(this);
        init();
    }

    /**
     * Each message moves scrollOffset 6 px toward zero; once within 6 px the view resets, and if a
     * ResetTask is pending it is cancelled and the selection is reported.
     */
    class PickerHandler extends Handler {
        private final WeakReference<AutoPickerView> viewRef;

        public PickerHandler(AutoPickerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            if (Math.abs(viewRef.get().scrollOffset) < 6) {
                if (viewRef.get() == null)
                    return;
                viewRef.get().reset();
                if (viewRef.get().resetTask != null) {
                    viewRef.get().resetTask.cancel();
                    viewRef.get().resetTask = null;
                    viewRef.get().notifySelected();
                }
            } else {
                // Subtracts sign(offset) × 6, e.g. 20 becomes 14 and -20 becomes -14.
                viewRef.get().scrollOffset -= viewRef.get().scrollOffset / Math.abs(viewRef.get().scrollOffset) * 6;
            }
            viewRef.get().invalidate();
        }

    }

    /**
     * Falls back to the digit list when there are no items or the centre index lies past the
     * middle, then draws the centre item and every item above and below it.
     */
    private void drawPicker(Canvas canvas) {
        if (items == null || selectedIndex > items.size() / 2)
            fillDefaultData();
        // Scale runs from 1 at the centre to 0 at a quarter of the height; with viewHeight 400 and
        // offset 50 it is 1 - (50/100)² = 0.75.
        float scale = computeScale(viewHeight / 4.0f, scrollOffset);
        float dvSize = maxTextSize - minTextSize;
        textPaint.setTextSize(minTextSize + dvSize * scale);
        float dv = maxAlpha - minAlpha;
        textPaint.setAlpha((int) (minAlpha + scale * dv));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + scrollOffset);
        Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
        String item = items.get(selectedIndex);
        // Subtracting the mean of the font's top and bottom puts the glyphs' vertical middle on y
        // instead of the baseline.
        canvas.drawText(item, x, (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0)), textPaint);
        for (int i = 1; selectedIndex - i >= 0; i++) {
            drawItem(canvas, i, -1);
        }
        for (int i = 1; selectedIndex + i < items.size(); i++) {
            drawItem(canvas, i, +1);
        }
    }

    /**
     * position is the slot distance from the selected item; direction is -1 above and +1 below. Slots
     * are 2.8 × minTextSize apart, e.g. 140 px when minTextSize is 50.
     */
    private void drawItem(Canvas canvas, int position, int direction) {
        float baseNumber = 2.8f;
        // Distance from the centre along the item's direction, e.g. minTextSize 50, slot 1 below,
        // offset 20: 140 + 20 = 160 px.
        float baseSize = baseNumber * minTextSize * position + direction * scrollOffset;
        float scale = computeScale(viewHeight / 4.0f, baseSize);
        float dvSize = (maxTextSize - minTextSize);
        textPaint.setTextSize(minTextSize + dvSize * scale);
        float dv = maxAlpha - minAlpha;
        textPaint.setAlpha((int) (minAlpha + scale * dv));
        float baseY = (float) (baseSize * direction + viewHeight / 2.0);
        Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();
        canvas.drawText(items.get(selectedIndex + position * direction), (float) (viewWidth / 2.0), (float) (baseY - (fmi.bottom / 2.0 + fmi.top / 2.0)),
                textPaint);
    }

    private void init() {

        timer = new Timer();
        items = new ArrayList<>();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        // items was just assigned an empty list, so this always loads the default digits.
        if (items == null || items.size() == 0)
            fillDefaultData();
        jitterAcceleration();
    }

    private void jitterAcceleration() {
        Random random = new Random();
        // nextFloat() is in [0, 1), so this adds (3, 6] and acceleration lands in (5, 8]; each
        // instance accelerates slightly differently.
        acceleration += 6f - random.nextFloat() * 6f / 2;
    }

    /**
     * "0".."9", with setSelectedPosition(0) rotating five times to give 5,6,7,8,9,0,1,2,3,4, so
     * "0" sits at middle index 5.
     */
    private void fillDefaultData() {
        List<String> previewData = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            previewData.add("" + i);
        }
        setData(previewData);
        setSelectedPosition(0);
    }


    /**
     * The list is kept by reference and rotated in place by later selections and spins.
     */
    public void setData(List<String> items) {
        this.items = items;
        selectedIndex = items.size() / 2;
        invalidate();
    }


    /**
     * E.g. 10 items, selecting index 8: position = 5 - 8 = -3, so three rotateUp calls bring that
     * item to index 5.
     */
    private void setSelectedPosition(int selectedPosition) {
        selectedIndex = selectedPosition;
        int position = items.size() / 2 - selectedIndex;
        if (position < 0) {
            for (int i = 0; i < -position; i++) {
                rotateUp();
                selectedIndex--;
            }
        } else if (position > 0) {
            for (int i = 0; i < position; i++) {
                rotateDown();
                selectedIndex++;
            }
        }
        invalidate();
    }

    /**
     * First item moves to the end, so every item's index drops by one.
     */
    private void rotateUp() {
        String value = items.get(0);
        items.remove(0);
        items.add(value);
    }

    /**
     * Last item moves to the front, so every item's index rises by one.
     */
    private void rotateDown() {
        String value = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, value);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recreates the handler that detaching dropped.
        if (handler == null) {
            handler = new PickerHandler(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the handler also stops tick() from scheduling another step, until attached again.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (resetTask != null) {
            resetTask.cancel();
            resetTask = null;
        }
    }

    // set current selected item
    public void setSelectedStr(final String myStr) {
        // while spinning the value is picked up later, otherwise it is selected at once
        targetValue = Integer.valueOf(myStr);
        // Integer.valueOf throws NumberFormatException for a non-numeric string before any state
        // changes.
        if (state == 1)
            state = 2;
        else if (state == 3) {
            selectByValue(myStr);
        }
    }

    /**
     * Scans every item, so with duplicates the last match is selected; with no match the selection
     * stays, but the listener is still notified and the state reset.
     */
    private void selectByValue(final String myStr) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(myStr)) {
                setSelectedPosition(i);
            }
        }
        notifySelected();
        reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured)
            drawPicker(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // E.g. height 320 gives text sizes 80 and 40 and a slot of 112 px.
        maxTextSize = viewHeight / 4.0f;
        minTextSize = maxTextSize / 2f;
        measured = true;
        invalidate();

    }

    /**
     * Offset sign does not matter; beyond the radius the result is clamped to 0.
     */
    private float computeScale(float radius, float offset) {
        double value = 1 - Math.pow(offset / radius, 2);
        if (value < 0) {
            value = 0;
        }
        return (float) value;
    }

    private void notifySelected() {
        if (selectListener != null)
            selectListener.onSelected(items.get(selectedIndex));
    }


    private void reset() {
        state = 3; // 重置为待命，等待新的指令
        targetValue = 0; //清零
        scrollOffset = 0;
        tickCount = 0;
        velocity = 20;
    }

    /**
     * State 1 starts the chain; clearing targetValue means the spin can stop only on "0" unless a
     * value arrives later.
     */
    public void startSpinning() {
        // A step chain already running is dropped, so only one drives the spin.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        state = 1;
        targetValue = 0;
        tick();
    }

    /**
     * Accelerates during steps 1 to 9 (under 500 ms), decelerates during steps 50 to 59 while
     * speed exceeds 50, and otherwise keeps a constant speed.
     */
    private void tick() {
        tickCount++;
        if (tickCount * 50 < 500) {
            velocity += acceleration;
        } else if (tickCount * 50 >= 2500 && tickCount * 50 < 3000 && velocity > 50) {
            velocity -= acceleration;
        }
        // From 4000 ms on, the chain ends as soon as the centred item equals the target.
        if ((tickCount * 50 >= 4000) && (items.get(selectedIndex).equals(String.valueOf(targetValue)))) {
            selectByValue("" + targetValue);
            // The chosen item stays centred: no further step.
            invalidate();
            return;
        } else if (handler != null) {
            // The next step is posted before this step scrolls; it continues only while state is 1
            // and selects the target once state is 2.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == 1) {
                        tick();
                    } else if (state == 2) {
                        selectByValue("" + targetValue);
                    }
                }
            }, 50);
        }


        scrollOffset += velocity;
        // With minTextSize 40 the slot is 112 and the threshold 56; an offset of 124 rotates down
        // and becomes 12.
        if (scrollOffset > +2.8f * minTextSize / 2) {
            rotateDown();
            scrollOffset -= 2.8f * minTextSize;
        } else if (scrollOffset < -2.8f * minTextSize / 2) {
            rotateUp();
            scrollOffset += 2.8f * minTextSize;
        }

        invalidate();
    }

    public void setDisplayNum(int i) {
        // Sets the stop value without changing state, unlike setSelectedStr.
        this.targetValue = i;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Each run sends one empty message, which PickerHandler treats as one easing step.
     */
    class ResetTask extends TimerTask {
        Handler handler;

        @Override
        public void run() {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage());
        }
    }
}
