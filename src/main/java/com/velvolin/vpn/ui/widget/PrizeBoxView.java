/*
 * Shows a prize box: a button label and a PrizePickerView. The label shows either the amount range
 * when the box can be opened, or the remaining countdown while it cannot. Attaching the view
 * registers it on the default EventBus and refreshes the label, which is then refreshed again on
 * each ClickEvent and every second by a Timer that hops to the UI thread. The static
 * Constants.PRIZE_BOX_STATE is shared with other code: lockAndSpin sets 273 and starts the picker,
 * and picker completion sets 546 before calling the caller's listener.
 */
package com.velvolin.vpn.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvolin.vpn.OrganicApplication;
import com.velvolin.vpn.config.Constants;
import com.velvolin.vpn.event.ClickEvent;
import com.velvolin.vpn.manager.PrizeCountdown;
import com.velvolin.vpn.util.DateUtil;
import com.orgvpn.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * 收益宝箱UI
 */
public class PrizeBoxView extends RelativeLayout {
    private TextView button;        // 开宝箱按钮或者指示
    private PrizePickerView picker;
    /**
     * Null when no countdown is ticking; updateButton creates at most one.
     */
    private Timer countdownTimer;

    public PrizeBoxView(Context context) {
        super(context);
        initViews(context);
    }

    public PrizeBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PrizeBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        if (null != context) {
            (LayoutInflater.from(context)).inflate(R.layout.layout_prizeview, this);
            button = findViewById(R.id.tv_prize_btn);
            picker = findViewById(R.id.box_prize_picker);
        }
    }

    /**
     * Cancelling and nulling allows a later updateButton to start a fresh timer.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void register() {
        // Checked first because register is public and also runs on attach.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateButton();
    }

    public void refresh() {
        updateButton();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Released with the view; attaching it again registers and restarts the countdown.
        EventBus.getDefault().unregister(this);
        cancelCountdown();
    }

    /*
     * 接收计时倒计时信号，触发UI更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ClickEvent v) {
        updateButton();
    }

    /**
     * PRIZE_BOX_STATE 273 marks a spin in progress, and updates are skipped until it changes. At
     * zero remaining time the box is enabled and the timer stops. Otherwise the countdown shows
     * and a single 1-second timer keeps refreshing it.
     */
    public void updateButton() {
        if (Constants.PRIZE_BOX_STATE != 273) {
            long leftTime = PrizeCountdown.getRemainingSeconds();
            if (leftTime == 0) {
                cancelCountdown();
                this.setEnabled(true);
                button.setText("+100~1000");
                button.setEnabled(true);
            } else {
                this.setEnabled(false);
                button.setEnabled(false);
                String reTxt = DateUtil.formatDuration(leftTime);
                button.setText(reTxt);
                if (countdownTimer == null) {
                    countdownTimer = new Timer();
                    // Starts at once and repeats every second; the task runs on the Timer's
                    // thread, so the view update is posted to the UI thread.
                    countdownTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            OrganicApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateButton();
                                }
                            });
                        }
                    }, 0, 1000);
                }
            }
        }
    }

    /**
     * The wrapper sets the state flag before the caller's callback runs; a null listener only sets
     * the flag.
     */
    public void setOnPickerSelectListener(final PrizePickerView.PickerListener listener) {
        picker.setOnPickerSelectListener(new PrizePickerView.PickerListener() {
            @Override
            public void onPickerComplete() {
                Constants.PRIZE_BOX_STATE = 546;  //标记抽奖已完成
                if (listener != null) {
                    listener.onPickerComplete();
                }
            }
        });
    }

    public void setSelectDisplayNum(long num) {
        picker.setSelectDisplayNum(num);
    }

    /**
     * While the flag is 273, updateButton changes nothing, even from the countdown timer, until
     * picker completion sets 546.
     */
    public void lockAndSpin() {
        setEnabled(false);
        Constants.PRIZE_BOX_STATE = 273;   // 禁锢按钮的同时，指示系统状态
        picker.startSpinning();
    }
}
