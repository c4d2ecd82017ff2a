/*
 * Lazily created singleton that draws a prize on the main looper. setListener both registers the
 * receiver and schedules the draw runnable. That runnable reads whichever listener is current when
 * it fires, so only one draw is ever pending.
 */
package com.velvolin.vpn.task;

import android.os.Handler;
import android.os.Looper;

import com.velvolin.vpn.bean.Prize;
import com.velvolin.vpn.util.RandomUtil;

/**
 * 积分盒子抽奖：设置监听即开始抽奖，约 2 秒后（转盘转动期间）在主线程返回 100~1000 积分
 */
public class PrizeManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static PrizeManager instance;

    /** 抽奖耗时，需长于界面忽略结果的 1000 毫秒 */
    private static final long DRAW_DELAY_MS = 2000;
    /** 下一次开盒的倒计时，秒 */
    private static final int NEXT_TIME_SECONDS = 120;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PrizeListener listener;

    private final Runnable draw = new Runnable() {
        @Override
        public void run() {
            // The listener is read when the draw fires, so a later setListener replaces both the
            // pending draw and its receiver.
            if (listener != null) {
                listener.onPrizeWon(new Prize(RandomUtil.nextInt(100, 1000), NEXT_TIME_SECONDS));
            }
        }
    };

    private PrizeManager() {
    }

    public static PrizeManager getInstance() {
        if (instance == null) {
            synchronized (PrizeManager.class) {
                if (instance == null) {
                    instance = new PrizeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置结果监听并开始一次抽奖；未出结果的上一次抽奖被取消
     */
    public void setListener(PrizeListener listener) {
        this.listener = listener;
        // Removing first keeps at most one draw queued; calling setListener twice within 2 s
        // yields a single prize 2 s after the second call.
        handler.removeCallbacks(draw);
        handler.postDelayed(draw, DRAW_DELAY_MS);
    }

    public interface PrizeListener {
        void onPrizeWon(Prize prize);
    }
}
