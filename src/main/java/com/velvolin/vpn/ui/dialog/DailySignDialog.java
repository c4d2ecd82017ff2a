/*
 * Daily check-in dialog. Each time it starts, it reads the stored day list, streak count, total
 * count and last sign-in time, marks every day relative to the current one, and sets the button to
 * either sign in or acknowledge. Signing in calls UserManager; its callback rereads the streak,
 * picks that day's credit, adds the points and flips the big total number. When the flip ends, the
 * flipper slides to the result page, and the dialog dismisses itself 700 ms after that page's
 * animation reports it has finished. The button's tag (1 sign in, 2 got it) is the state that
 * onClick and dismiss branch on.
 */
package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velvolin.vpn.bean.SignItemBean;
import com.velvolin.vpn.task.UserManager;
import com.velvolin.vpn.ui.animation.FlipAnimation;
import com.velvolin.vpn.ui.widget.SignCreditResultView;
import com.velvolin.vpn.ui.widget.SignScrollView;
import com.velvolin.vpn.util.AppHolder;
import com.velvolin.vpn.util.DateUtil;
import com.velvolin.vpn.util.DeviceUtil;
import com.velvolin.vpn.util.Logger;
import com.velvolin.vpn.util.NetworkUtil;
import com.velvolin.vpn.util.PrefUtils;
import com.velvolin.vpn.util.SignInRepository;
import com.orgvpn.R;

import java.util.ArrayList;
import java.util.List;

public class DailySignDialog extends BaseDialog implements DialogInterface, View.OnClickListener, FlipAnimation.UpdateListener {

    /**
     * Credit of the day being shown or just signed. It is displayed on the result page and passed
     * to addPoints.
     */
    private int credit;

    private ViewFlipper flipper;
    private SignCreditResultView creditResultView;

    private View contentView;
    private TextView statusText;
    private TextView goButton;

    private TextView numberText;
    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * Streak count read from preferences under "key_last_sign_in_counts"; the total count comes
     * from a separate key.
     */
    private int signCount;
    private int totalCount;

    /**
     * One-shot flag so that onProgress swaps the number text only once, on the first frame past
     * the flip's midpoint.
     */
    private boolean needsTextUpdate;
    private SignScrollView scrollView;
    private ArrayList<SignItemBean> signItems;
    /**
     * Bound to the main looper; a click queues message 1 with a 1000 ms delay, and the sign-in
     * callback removes it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };


    /**
     * Views are inflated in the constructor, so they already exist when onStart loads the sign-in
     * state.
     */
    public DailySignDialog(Activity activity, boolean isCancellable, boolean showSignInOption) {
        super(activity, R.style.dialog_untran);
        setCancelable(isCancellable);
        setupViews(showSignInOption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stretches the window to fill the screen in both directions after the base onCreate has
        // run.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * 设置视图相关内容
     */
    private void setupViews(boolean showSignInOption) {
        contentView = View.inflate(activity, R.layout.daily_dialog_layout, null);
        setContentView(contentView);
        scrollView = contentView.findViewById(R.id.view_sign_scroll);
        numberText = contentView.findViewById(R.id.tv_Number);
        flipper = contentView.findViewById(R.id.view_filpper);
        // Looked up through the dialog itself, which works because setContentView has already been
        // called.
        goButton = findViewById(R.id.tv_go);
        goButton.setOnClickListener(this);
        // 按钮状态：1 签到，2 知道了
        if (showSignInOption) {
            goButton.setTag(R.id.tag_sign_btn_status, 1);
        } else {
            goButton.setTag(R.id.tag_sign_btn_status, 2);
        }
        creditResultView = findViewById(R.id.view_sign_credit);
        statusText = contentView.findViewById(R.id.tv_daily_sign_status);
        inAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_from_down_in);
        outAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_from_up_out);
        inAnimation.setDuration(300);
        outAnimation.setDuration(300);
    }

    /**
     * 加载签到信息
     */
    private void loadSignState() {
        // new Handler() binds to the calling thread's looper, so the load runs after onStart has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                signItems = SignInRepository.getSignItems();
                signCount = PrefUtils.getInt(
                        AppHolder.getAppContext(), "key_last_sign_in_counts", 0);
                totalCount = PrefUtils.getInt(
                        AppHolder.getAppContext(), "key_last_sign_in_total_counts", 0);

                long lastTime = PrefUtils.getLong(AppHolder.getAppContext(),
                        "key_last_sign_in_time", 0L);
                Logger.log("last time: " + DateUtil.formatDate(lastTime)
                        + ", last sign count: " + signCount);

                // The list and counts must be loaded before this call, because updateSignState
                // indexes signItems with signCount.
                updateSignState(lastTime);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadSignState();
    }

    /**
     * 重置签到列表中每一天的签到状态（checkStatus）
     *
     * @param items       签到列表
     * @param currentItem 当前项
     * @param checkStatus 当前天数应该是什么签到状态
     */
    private void applyCheckStatuses(List<SignItemBean> items,
                                    int currentItem,
                                    int checkStatus) {
        // A null or empty list is left unchanged, and a currentItem past the end falls back to day
        // one. Example: 7 items, currentItem 2, status 3 gives [1,1,3,4,4,4,4]. Callers pass 3 for
        // a day signed today and 2 otherwise.
        if (items == null || items.size() == 0)
            return;
        if (currentItem >= items.size()) {
            currentItem = 0;
        }
        for (int i = 0; i < items.size(); i++) {
            if (i < currentItem) { // 前面的都是已经签到过的
                items.get(i).setCheckStatus(1);
            } else if (i == currentItem) { // 正好在这一天签到
                items.get(i).setCheckStatus(checkStatus);
            } else if (i > currentItem) {
                items.get(i).setCheckStatus(4);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_go:
                Logger.log("check-in");
                if (v.getTag(R.id.tag_sign_btn_status) == null) {
                    dismiss();
                }
                int tag = (Integer) v.getTag(R.id.tag_sign_btn_status);
                if (tag == 2) {
                    dismiss();
                } else if (tag == 1) {
                    // Clicks are disabled at once, so repeated taps during the request start no
                    // second sign-in.
                    goButton.setClickable(false);

                    // 启动打开的视图滚动动画效果
                    scrollView.playCurrentItem();
                    performSignIn();

                    // 延时消息，签到返回后移除
                    handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击签到之后发起签到请求，成功后加分并播放翻牌动画
     */
    private void performSignIn() {
        Logger.log("开始签到");
        final long lastTime = PrefUtils.getLong(AppHolder.getAppContext(),
                "key_last_sign_in_time", 0L);
        // When offline, it shows a toast and dismisses. The tag is still 1, so dismiss also calls
        // onPendingDismiss.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(AppHolder.getAppContext(),
                    R.string.common_error_network_unavailable,
                    Toast.LENGTH_SHORT).show();
            this.dismiss();
        } else if (lastTime != 0 & DateUtil.isToday(lastTime)) {
            Toast.makeText(activity, R.string.credit_daily_check_in_tips_already,
                    Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            // 同步签到到服务器
            UserManager.getInstance().signIn(new UserManager.SignInCallback() {
                @Override
                public void onComplete() {
                    // 签到返回之后更新签到列表和积分
                    handler.removeMessages(1);
                    signCount = PrefUtils.getInt(AppHolder.getAppContext(), "key_last_sign_in_counts", 0);
                    // signCount is the 1-based count signIn has just stored. A count of 3 marks index 2
                    // with status 3 and takes that day's credit. A count of 0, or one beyond the
                    // list, falls back to day one.
                    if (signCount > 0 && signCount < signItems.size() + 1) {
                        applyCheckStatuses(signItems, signCount - 1, 3);
                        credit = signItems.get(signCount - 1).getCredit();
                    } else { // 上一次签到是第七天，或者没有连续签到，就直接从第一天开始
                        applyCheckStatuses(signItems, 0, 3);
                        credit = signItems.get(0).getCredit();
                    }

                    // The result page and the user's points both receive the credit chosen above.
                    creditResultView.setCreditText(String.valueOf(credit));
                    UserManager.getInstance().addPoints(credit);

                    // Rebinds the list so the new statuses are drawn, then resets its current
                    // item.
                    scrollView.bindItems(signItems);
                    scrollView.resetCurrentItem();
                    // Only the text changes here; the tag stays 1, so the later automatic dismiss
                    // still calls onPendingDismiss.
                    goButton.setText(getContext()
                            .getString(R.string.credit_daily_check_in_successfully));
                    goButton.setClickable(false);
                    if (signCount >= signItems.size())
                        signCount = 0;
                    // 翻牌子
                    startNumberFlip();
                }
            });
        }
    }

    /**
     * 根据上次签到时间设置签到列表和对话框的显示
     */
    private void updateSignState(long lastTime) {
        // Picks the day to show. For 7 items: a count of 3 signed yesterday gives day index 3 with
        // status 2; a count of 3 signed today gives index 2 with status 3. A count of 7 signed
        // yesterday, a count of 0 or 8, or an older sign-in restarts at index 0.
        int currentItem = 0;
        if (signCount == 0 || signCount > signItems.size()) {
            Logger.log("第一次签到， 或者起到已经超过七天了");
            applyCheckStatuses(signItems, 0, 2);
            currentItem = 0;
        } else if (DateUtil.isToday(lastTime)) {
            Logger.log("今天已经签到过了");
            currentItem = signCount - 1;
            applyCheckStatuses(signItems, currentItem, 3);
        } else if (DateUtil.isYesterday(lastTime)
                && signCount != signItems.size()) {
            currentItem = signCount;
            Logger.log("其他情况");
            applyCheckStatuses(signItems, currentItem, 2);
        } else {
            Logger.log("不是昨天签到的，或者已经连续签了七天了");
            applyCheckStatuses(signItems, 0, 2);
            currentItem = 0;
        }
        // The button and status text depend only on whether the last sign-in was today,
        // independent of the day chosen above.
        updateButtonState(lastTime);

        if (signItems != null && signItems.size() >= currentItem
                && signItems.size() > 0) {
            // Before any sign-in, this shows the credit that the chosen day would give, along with
            // the stored total.
            credit = signItems.get(currentItem).getCredit();
            creditResultView.setCreditText(String.valueOf(credit));
            scrollView.bindItems(signItems);
            scrollView.setCurrentValue(0);
            numberText.setText("" + totalCount);
        }
    }

    /**
     * 根据上次签到时间修改状态文案和按钮
     */
    private void updateButtonState(long lastTime) {
        // Signed today: the status tip is shown and the button is set to acknowledge (tag 2).
        // Otherwise the tip is hidden and the button offers sign-in (tag 1).
        if (DateUtil.isToday(lastTime)) {
            statusText.setText(R.string.credit_daily_check_in_tips_already);
            statusText.setVisibility(View.VISIBLE);
            goButton.setText(R.string.credit_daily_check_in_got_it);
            goButton.setTag(R.id.tag_sign_btn_status, 2);
        } else {
            goButton.setText(R.string.credit_daily_check_in_btn_check_in);
            statusText.setVisibility(View.GONE);
            goButton.setTag(R.id.tag_sign_btn_status, 1);
        }
    }

    /**
     * 显示连续签到之后的对话框，当切换动画结束之后在一定的时间后在让整个对话框消失
     */
    private void showNextPage() {
        // Both pages slide with the 300 ms animations. showPrevious steps back one child, wrapping
        // around from the first child to the last.
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The result view's parts are reset only on devices where animation is allowed.
                if (DeviceUtil.canAnimate()) {
                    creditResultView.resetViews();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the result view reports it has finished, the dialog closes 700 ms later.
                creditResultView.showResult(new CreditResultDialog.OnFinishedListener() {
                    @Override
                    public void onFinished() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 700);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        flipper.showPrevious();
    }

    /**
     * 启动连续签到天数中间那个大的数字的翻转切面的动画
     */
    private void startNumberFlip() {
        // Set before the flip starts, so that onProgress replaces the number exactly once.
        needsTextUpdate = true;
        // Flips around the centre of the number text.
        FlipAnimation animation = new FlipAnimation(numberText.getWidth() / 2f,
                numberText.getHeight() / 2f, false);
        animation.setListener(this);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextPage();
            }
        });
        numberText.startAnimation(animation);
    }

    /**
     * Alpha goes from 1 to 0 in the first half and from 0 to 1 in the second half; both 0.25 and
     * 0.75 give 0.5. The text is swapped just past the midpoint, while it is nearly transparent.
     * The new total is read from preferences rather than from totalCount, which was loaded in
     * onStart.
     */
    @Override
    public void onProgress(float interpolatedTime) {
        if (needsTextUpdate && interpolatedTime > 0.5f) {
            String countText = String.valueOf(PrefUtils.getInt(AppHolder.getAppContext(),
                    "key_last_sign_in_total_counts", 0));
            numberText.setText(countText);
            needsTextUpdate = false;
        }

        if (interpolatedTime > 0.5f) {
            numberText.setAlpha((interpolatedTime - 0.5f) * 2f);
        } else {
            numberText.setAlpha(1f - interpolatedTime * 2f);
        }
    }

    /**
     * After closing, a button still tagged 1 (sign-in offered or just done) calls
     * onPendingDismiss; tag 2 does nothing.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (goButton != null && goButton.getTag(R.id.tag_sign_btn_status) != null) {
            int tagStatus = (Integer) goButton.getTag(R.id.tag_sign_btn_status);
            if (tagStatus == 2) {
                // nothing to do
            } else if (tagStatus == 1) {
                onPendingDismiss();
            }
        }
    }

    /**
     * Overridable hook that does nothing here; dismiss calls it while the button tag is 1.
     */
    public void onPendingDismiss() {
    }

}
