/*
 * Draws one day of a sequence as a circle, filled and outlined in status colours, with centred
 * text on top. setState stores the fill, stroke and text colours, sets the day as the text and
 * invalidates. onDraw then paints the filled circle, then the outline on the same radius, then
 * lets the text view draw the text. Until setState runs, fill and stroke are zero, so onDraw falls
 * back to white and teal.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import com.velvolin.vpn.util.DensityUtil;

/**
 * A text view drawn over a filled, stroked circle. setState picks the colours and shows the day
 * number as its text.
 */
public class StatusCircleView extends AppCompatTextView {
    private static final int GREY_COLOR  = Color.parseColor("#607D8B");
    private static final int TEAL_COLOR  = Color.parseColor("#1DE9B6");
    private static final int AMBER_COLOR = Color.parseColor("#f5c128");

    private Paint paint;
    private Context context;

    private int fillColor;

    private int strokeColor;

    public StatusCircleView(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        setGravity(Gravity.CENTER);
        setTextColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The same half-width serves as both centre coordinates, so the circle fits only a square
        // view. For example, an 80 px view gives centre (40, 40), and a 4 px stroke gives radius
        // 36, which keeps the outline inside the bounds.
        int cx = getWidth() / 2;
        int strokeWidth = DensityUtil.dpToPx(context, 2);
        int radius = cx - strokeWidth;
        // A fresh paint is made on each draw. It keeps the default fill style for the disc and is
        // then switched to stroke for the outline over the same circle.
        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(fillColor == 0 ? Color.WHITE : fillColor);
        canvas.drawCircle(cx, cx, radius, circlePaint);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(strokeColor == 0 ? TEAL_COLOR : strokeColor);
        canvas.drawCircle(cx, cx, radius, circlePaint);
        // Called last so the day number is painted over both circles.
        super.onDraw(canvas);

    }

    /**
     * Statuses outside 1–4 keep the previous colours. Day 7 makes the stroke amber whatever the
     * status.
     */
    public void setState(int checkStatus, int day) {
        // Statuses 1 and 3 give the same look, while 2 keeps a white fill with red text.
        switch (checkStatus) {
            case 1:
                setTextColor(Color.WHITE);
                fillColor = TEAL_COLOR;
                strokeColor = TEAL_COLOR;
                break;
            case 2:
                setTextColor(Color.RED);
                fillColor = Color.WHITE;
                strokeColor = TEAL_COLOR;
                break;
            case 3:
                setTextColor(Color.WHITE);
                fillColor = TEAL_COLOR;
                strokeColor = TEAL_COLOR;
                break;
            case 4:
                setTextColor(Color.WHITE);
                fillColor = GREY_COLOR;
                strokeColor = TEAL_COLOR;
                break;
        }
        // 第 7 天描边高亮
        if (day == 7) {
            strokeColor = AMBER_COLOR;
        }
        setText(day + "");
        invalidate();
    }


}
