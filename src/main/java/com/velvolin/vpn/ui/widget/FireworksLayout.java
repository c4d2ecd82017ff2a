/*
 * Inflates five FireworksView bursts from one layout and starts them together. startAnimations
 * plays the two bottom bursts and the top-right burst at once, the middle-top one at 600 ms and
 * the top-left one at 800 ms.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.orgvpn.R;

/**
 * 烟花特效容器
 * 在这里完成绑定和播放
 */
public class FireworksLayout extends FrameLayout {
    private FireworksView rightTop;
    private FireworksView midTop;
    private FireworksView leftTop;
    private FireworksView rightDown;
    private FireworksView leftDown;

    public FireworksLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FireworksLayout(Context context) {
        this(context, null);
    }

    public FireworksLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateViews();
    }

    /**
     * Each id must be present in the layout, because startAnimations calls every field without a
     * null check.
     */
    private void inflateViews() {
        View.inflate(getContext(), R.layout.credit_fireworks_layout, this);
        leftTop = findViewById(R.id.left_top);
        midTop = findViewById(R.id.mid_top);
        rightTop = findViewById(R.id.right_top);
        leftDown = findViewById(R.id.left_down);
        rightDown = findViewById(R.id.right_down);
    }

    public void startAnimations() {
        // 各处烟花按不同延迟依次播放
        rightDown.playDelayed(0);
        leftDown.playDelayed(0);
        rightTop.playDelayed(0);
        midTop.playDelayed(600);
        leftTop.playDelayed(800);
    }
}
