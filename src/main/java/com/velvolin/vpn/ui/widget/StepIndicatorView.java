/*
 * Stacks a credit label, a StatusCircleView and a SuccessCheckView in a column, centred
 * horizontally, to show one day's step. update pushes credit, day and status into the three
 * children. The two animation methods forward to the check view, which is visible only while
 * update has set status 2 or 3.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvolin.vpn.util.DensityUtil;

public class StepIndicatorView extends LinearLayout {

    private StatusCircleView circle;
    private SuccessCheckView dot;
    private TextView label;
    private float density;

    public StepIndicatorView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        label = new TextView(context);
        // The size passed is 5 times the screen density, for example 15 at density 3.
        label.setTextSize(5 * density);
        label.setTextColor(Color.parseColor("#ff949494"));
        label.setGravity(Gravity.CENTER);
        addView(label);

        circle = new StatusCircleView(context);
        circle.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dpToPx(context, 40), DensityUtil.dpToPx(context, 40)));
        addView(circle);

        dot = new SuccessCheckView(context);
        dot.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dpToPx(context, 30), DensityUtil.dpToPx(context, 30)));
        addView(dot);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void update(int credit, int day, int checkStatus) {
        label.setText(String.valueOf(credit));
        // Day 7 uses the same amber as the circle's day-7 outline, so the label and the ring are
        // highlighted together.
        if (day == 7) {
            label.setTextColor(Color.parseColor("#f5c128"));
        } else {
            label.setTextColor(Color.parseColor("#949494"));
        }
        // checkStatus picks the circle's colours, and day becomes its text and its day-7 highlight.
        circle.setState(checkStatus, day);
        // Other statuses hide the check with GONE, so it takes no room and the column shrinks.
        if (checkStatus == 2 || checkStatus == 3) {
            dot.setVisibility(VISIBLE);
        } else
            dot.setVisibility(GONE);
    }

    public void playDotAnimation(int delay) {
        dot.playFillAnimation(delay);
    }

    /**
     * The spin restarts itself at the end of each cycle until a fill animation or detaching from
     * the window ends it.
     */
    public void startSpin() {
        dot.playSpinAnimation(0);
    }
}
