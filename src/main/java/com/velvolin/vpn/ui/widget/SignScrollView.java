/*
 * A row of seven equal-weight StepIndicatorView cells filled from a list of SignItemBean.
 * bindItems updates each cell and remembers the last cell whose checkStatus is 2 or 3.
 * playCurrentItem, resetCurrentItem and setCurrentValue animate only that cell.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.velvolin.vpn.bean.SignItemBean;

import java.util.ArrayList;

/**
 * 签到界面中部分内容
 */

public class SignScrollView extends LinearLayout {

    /**
     * Holds -1 when no bound item has status 2 or 3. Before any bindItems it is the int default 0,
     * so the play methods act on the first cell.
     */
    private int lastCheckedIndex;

    public SignScrollView(Context context) {
        super(context);
        initItems(context);
    }

    public SignScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems(context);
    }

    public SignScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initItems(context);
    }

    private void initItems(Context context) {
        for (int i = 0; i < 7; i++) {
            StepIndicatorView stepIndicatorItem = new StepIndicatorView(context);
            // Each cell is wrap_content wide with weight 1, so the seven cells share the leftover
            // width equally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
            stepIndicatorItem.setLayoutParams(layoutParams);
            addView(stepIndicatorItem);
        }
    }

    public void bindItems(ArrayList<SignItemBean> signStatusList) {
        Log.i("tester", new Gson().toJson(signStatusList, ArrayList.class));
        int childCount = getChildCount();
        // The list must have exactly one entry per child. A null list or any other size leaves
        // both the cells and lastCheckedIndex unchanged.
        if (childCount != 0 && signStatusList != null && signStatusList.size() == childCount) {
            lastCheckedIndex = -1;
            for (int i = 0; i < childCount; i++) {
                StepIndicatorView stepIndicatorView = (StepIndicatorView) getChildAt(i);
                stepIndicatorView.update(signStatusList.get(i).getCredit(), signStatusList.get(i).getDay(), signStatusList.get(i).getCheckStatus());
                // Later matches overwrite earlier ones, e.g. statuses 2, 3, 1, ... leave the index
                // at 1.
                if (signStatusList.get(i).getCheckStatus() == 2 || signStatusList.get(i).getCheckStatus() == 3) {
                    lastCheckedIndex = i;
                }
            }
        }
    }

    public void playCurrentItem() {
        // -1 means no cell to play, and the upper bound check keeps getChildAt within the current
        // children.
        if (lastCheckedIndex < getChildCount() && lastCheckedIndex != -1) {
            StepIndicatorView view = (StepIndicatorView) getChildAt(lastCheckedIndex);
            view.startSpin();
        }
    }

    public void resetCurrentItem() {
        if (lastCheckedIndex < getChildCount() && lastCheckedIndex != -1) {
            StepIndicatorView view = (StepIndicatorView) getChildAt(lastCheckedIndex);
            // Replays the dot animation with zero delay. setCurrentValue does the same with a
            // caller-given delay.
            view.playDotAnimation(0);
        }
    }

    public void setCurrentValue(int delay) {
        if (lastCheckedIndex < getChildCount() && lastCheckedIndex != -1) {
            StepIndicatorView view = (StepIndicatorView) getChildAt(lastCheckedIndex);
            view.playDotAnimation(delay);
        }
    }
}
