/*
 * Full-screen dialog that reveals a credit reward. A red envelope scales up and its cover flips
 * shut. Once the flip passes -90 degrees, a one-shot flag restacks the envelope parts and launches
 * the card, coin, fireworks and text animations. bindTexts copies the values given to
 * setAmountAndTotal and setMessage into the views, so those setters only take effect if they are
 * called before initListeners runs. The steps chain through animator listeners: the scale's end
 * starts the flip, and the last fade set's end notifies the OnFinishedListener if one is set.
 */
package com.velvolin.vpn.ui.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvolin.vpn.bean.Point;
import com.velvolin.vpn.ui.widget.FireworksLayout;
import com.velvolin.vpn.util.DeviceUtil;
import com.velvolin.vpn.util.Logger;
import com.orgvpn.R;

/** 积分结果对话框（带动画展示） */
public class CreditResultDialog extends BaseFullScreenDialog {

    /**
     * Returned by getContentView and watched for layout passes in initViews.
     */
    private LinearLayout rootLayout;

    // 下面红包动画view
    private View redPackage;
    /**
     * Cover, bag and front strip of the envelope; their z-order is changed with bringChildToFront
     * while the cover flips.
     */
    private View envelopeCover;
    private View envelopeBody1;
    private View envelopeBody2;

    // 下面积分动画view
    private View cardCredit;
    private View goldLeft;
    private View goldRight;
    private View despView;
    /**
     * Shows the "+N" amount; bindTexts hides it with GONE when no amount was set.
     */
    private TextView creditAmount;

    // 已得积分
    private TextView receivedView;
    // 一句话描述
    private TextView descriptionText;

    private TextView buttonGet;

    // 烟花动画view
    private FireworksLayout fireworks;

    private LinearLayout optionLayout;

    private LinearLayout closeLayout;

    /**
     * Built lazily in bindClickListeners and reused if it already exists; only the get button uses
     * it.
     */
    private View.OnClickListener closeListener;

    private String message;
    /**
     * Filled by the public setters and copied into views by bindTexts; a null or empty value hides
     * the amount or total view instead of showing blank text.
     */
    private String creditAmountText;
    private Spanned receivedSpanned;
    private String buttonText;

    /**
     * One-shot guard: the card's update listener fires on many frames at or above its rest height,
     * and this flag ensures fireworks start only once.
     */
    private boolean showFireworks = true;

    // 红包身体是否尚未浮起
    private boolean bodyRaisePending = true;

    /**
     * When false the close area is made INVISIBLE rather than GONE, so it still takes its layout
     * space.
     */
    private boolean needCloseButton = false;

    private OnFinishedListener listener;

    public interface OnFinishedListener {
        void onFinished();
    }

    private boolean readyToDismiss = false;

    /**
     * isCancellable goes to setCancelable, which decides whether the back key can dismiss the
     * dialog.
     */
    public CreditResultDialog(Activity ctx, int style, boolean isCancellable) {
        super(ctx, style);
        setCancelable(isCancellable);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.credit_result_dialog_layout;
    }

    @Override
    public void initViews() {
        // Looks up every animated view by id. The global layout listener only logs the measured
        // width of the middle envelope strip; it stays registered, so it logs on every layout
        // pass.
        rootLayout = findViewById(R.id.rl_root_relativeLayout);

        redPackage = findViewById(R.id.rl_red_package);
        envelopeCover = findViewById(R.id.red_envelope_cover);
        envelopeBody1 = findViewById(R.id.red_envelope_body1);
        envelopeBody2 = findViewById(R.id.red_envelope_body2);
        cardCredit = findViewById(R.id.relativelayout_card_credit);
        goldLeft = findViewById(R.id.credits_gold_left);
        goldRight = findViewById(R.id.credits_gold_right);
        despView = findViewById(R.id.credit_desp);

        creditAmount = findViewById(R.id.credit);
        receivedView = findViewById(R.id.received_credits);
        descriptionText = findViewById(R.id.tv_description);
        optionLayout = findViewById(R.id.ll_option_btn);
        buttonGet = findViewById(R.id.btn_credit_get);

        fireworks = findViewById(R.id.fire_works_Layout);

        closeLayout = findViewById(R.id.ll_dialog_close);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Logger.log("mRedEnvelopeBody1.getMeasuredWidth(): "
                                + envelopeBody1.getMeasuredWidth());
                    }
                });
    }

    @Override
    public View getContentView() {
        return rootLayout;
    }

    /**
     * Click handlers and texts are bound before playEntrance, so the views animate while already
     * holding their final content; a custom button text is applied last.
     */
    @Override
    public void initListeners() {
        bindClickListeners();
        bindTexts();
        playEntrance();
        bindButtonText();
    }

    private void playEntrance() {
        // When canAnimate() is false, the final state is applied at once: texts are opaque and the
        // card is visible, with no envelope, fireworks or onFinished callback. Only the other
        // branch runs the envelope sequence.
        if (!DeviceUtil.canAnimate()) {
            descriptionText.setAlpha(1);
            receivedView.setAlpha(1);
            buttonGet.setAlpha(1);
            cardCredit.setVisibility(View.VISIBLE);
        } else {
            startEnvelopeAnimation();
        }
    }

    /**
     * 绑定点击事件
     */
    private void bindClickListeners() {
        // The same closeListener instance is kept across repeated calls instead of being rebuilt.
        if (closeListener == null) {
            closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }
        buttonGet.setOnClickListener(closeListener);
        // The close area gets its own listener with the same effect, dismissing the dialog.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 绑定文字内容和可见性
     */
    private void bindTexts() {
        // With no message set, the description falls back to the default success string.
        if (TextUtils.isEmpty(message)) {
            String messageTmp = getContext().getResources().getString(
                    R.string.credit_dialog_message_success);
            descriptionText.setText(messageTmp);
        } else {
            descriptionText.setText(message);
        }
        if (TextUtils.isEmpty(creditAmountText)) {
            creditAmount.setVisibility(View.GONE);
        } else {
            creditAmount.setText(creditAmountText);
        }
        if (TextUtils.isEmpty(receivedSpanned)) {
            receivedView.setVisibility(View.GONE);
        } else {
            receivedView.setText(receivedSpanned);
        }

        // The close area's visibility depends only on needCloseButton.
        closeLayout.setVisibility(needCloseButton ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 绑定动态设置的按钮文字
     */
    private void bindButtonText() {
        if (!TextUtils.isEmpty(buttonText)) {
            buttonGet.setText(buttonText);
        }
    }

    /**
     * Posting to cardCredit defers the setup until after layout, so getWidth and getHeight are
     * real sizes. For a 300x200 cover the pivot becomes (150, 200), which hinges the rotation on
     * the cover's bottom edge.
     */
    private void startEnvelopeAnimation() {
        cardCredit.post(new Runnable() {
            @Override
            public void run() {
                // 封皮向上盖的动画开始
                final ViewParent viewGroup = envelopeCover.getParent();
                viewGroup.bringChildToFront(envelopeCover);

                envelopeCover.setPivotX(envelopeCover.getWidth() / 2.0f);
                envelopeCover.setPivotY(envelopeCover.getHeight());
                envelopeCover.setRotationX(-160);// 开始封皮打开的角度是-160度

                animateEnvelopeScale();
            }
        });
    }

    /**
     * 放大红包
     */
    private void animateEnvelopeScale() {
        // Both axes grow from 0 to full size together over 400 ms, and the set's end listener
        // chains directly into the flip.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(redPackage, "scaleX", 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(redPackage, "scaleY", 0f, 1f);
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateEnvelopeFlip();
            }
        });
        scaleSet.playTogether(scaleX, scaleY);
        scaleSet.setDuration(400).start();
    }

    /**
     * 打开红包
     */
    private void animateEnvelopeFlip() {
        // The parent is captured once here so that the update listener can restack its children
        // mid-flip.
        final ViewParent viewGroup = envelopeCover.getParent();

        // The pivot is set again at flip time so the hinge matches the cover's current size.
        envelopeCover.setPivotX(envelopeCover.getWidth() / 2.0f);
        envelopeCover.setPivotY(envelopeCover.getHeight());

        // The cover swings from -160 to 0 degrees over 1000 ms, and every frame passes the current
        // angle to the listener below.
        ObjectAnimator envelopeFlip = ObjectAnimator.ofFloat(
                envelopeCover, "rotationX", -160f, 0f);
        envelopeFlip.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // rotateValue : 红包封皮旋转的角度值
                float rotateValue = (Float) animation.getAnimatedValue();
                // The angle first reaches -90 part way through the flip, and bodyRaisePending
                // makes this block run only once. Each bringChildToFront puts its view on top, so
                // the final stack from bottom to top is: cover, bag, card, left coin, right coin,
                // front strip. The strip therefore overlaps the rising card and coins.
                if (rotateValue >= -90.0f && bodyRaisePending) {
                    bodyRaisePending = false;
                    // 当翻转角度为90度以内，即纸面对着观众的时候令身体浮起
                    viewGroup.bringChildToFront(envelopeBody2); // 装信的红包袋子
                    viewGroup.bringChildToFront(cardCredit); // 信封上的文字框
                    viewGroup.bringChildToFront(goldLeft); // 金币左
                    viewGroup.bringChildToFront(goldRight); // 金币右
                    viewGroup.bringChildToFront(envelopeBody1);// 盖住的红包皮中间的小部分
                    // The reward animations are posted rather than run inside the animator
                    // callback, so they start on a later message after the restacking.
                    cardCredit.post(new Runnable() {
                        @Override
                        public void run() {
                            animateRewardMoves(cardCredit);
                            cardCredit.setVisibility(View.VISIBLE);
                            animateDescriptionSlide();
                            animateContentFadeIn();
                        }
                    });
                }
            }
        });
        envelopeFlip.setDuration(1000);
        envelopeFlip.start();
    }

    /**
     * 展示积分动画
     */
    private void animateRewardMoves(final View view) {
        // 信封从红包里取出，并且有烟花特效
        Point pointA = new Point(view.getX(), view.getY() + view.getMeasuredHeight() / 2);
        // The card travels through three keyframes. For y = 100 and height 200 (integer halves and
        // quarters): it starts at 200, overshoots to 50 and settles at 100. It keeps its x
        // throughout.
        Point pointB = new Point(view.getX(), view.getY() - view.getMeasuredHeight() / 4);
        final Point pointC = new Point(view.getX(), view.getY());

        ValueAnimator animation = ValueAnimator.ofObject(
                new PointEvaluator(), pointA, pointB, pointC);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                view.setX(current.x);
                view.setY(current.y);

                // The test y <= pointC.y holds as soon as the card reaches or passes its rest
                // height, which can already happen on the way up to pointB. The flag keeps later
                // frames from restarting the fireworks.
                if (current.y <= pointC.y && showFireworks) {
                    showFireworks = false;
                    fireworks.startAnimations(); // 开始烟花动画
                }
            }
        });
        animation.setDuration(500);

        // 金币左从下往上移动
        Point goldLeftA = new Point(goldLeft.getX(), goldLeft.getY() + goldLeft.getMeasuredHeight() * 1 / 3);
        // The left coin starts a third of its height below rest and overshoots two thirds above
        // it, using integer math. For a height of 90: +30, then -60, then 0.
        Point goldLeftB = new Point(goldLeft.getX(), goldLeft.getY() - goldLeft.getMeasuredHeight() * 2 / 3);
        Point goldLeftC = new Point(goldLeft.getX(), goldLeft.getY());
        ValueAnimator goldLeftAnimator = ValueAnimator.ofObject(
                new PointEvaluator(), goldLeftA, goldLeftB, goldLeftC);
        goldLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                goldLeft.setX(current.x);
                goldLeft.setY(current.y);
            }
        });
        goldLeftAnimator.setDuration(500);

        // 金币右从下往上移动
        Point goldRightA = new Point(goldRight.getX(), goldRight.getY() + goldRight.getMeasuredHeight() * 2 / 3);
        // The right coin starts lower, at two thirds below rest. For a height of 100, integer math
        // gives +66, then -66, then 0.
        Point goldRightB = new Point(goldRight.getX(), goldRight.getY() - goldRight.getMeasuredHeight() * 2 / 3);
        Point goldRightC = new Point(goldRight.getX(), goldRight.getY());
        ValueAnimator goldRightAnimator = ValueAnimator.ofObject(
                new PointEvaluator(), goldRightA, goldRightB, goldRightC);
        goldRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                goldRight.setX(current.x);
                goldRight.setY(current.y);
            }
        });
        goldRightAnimator.setDuration(500);

        // 从-20度旋转回正
        ObjectAnimator correctAngleAnimator = ObjectAnimator.ofFloat(view, "rotation", -20f, 0f);
        // The tilt straightens from -20 to 0 degrees in 200 ms, faster than the 500 ms rise.
        correctAngleAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        // The card path, the tilt and the left coin all start together. after(100) delays the
        // right coin by 100 ms, so the two coins rise out of step.
        animatorSet.play(animation).with(correctAngleAnimator).with(goldLeftAnimator);
        animatorSet.play(goldRightAnimator).after(100);
        animatorSet.start();
    }

    /**
     * 小字效果
     */
    private void animateDescriptionSlide() {
        // The small text dips 40 px down and returns to where it began over 1000 ms, using
        // keyframes A, B, A.
        Point pointA = new Point(despView.getX(), despView.getY());
        Point pointB = new Point(despView.getX(), despView.getY() + 40);

        ValueAnimator animation = ValueAnimator.ofObject(new PointEvaluator(), pointA, pointB, pointA);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                despView.setX(current.x);
                despView.setY(current.y);
            }
        });
        animation.setDuration(1000).start();
    }

    /**
     * 渐渐显示已得和文字描述，并且积分文字从下往上移动
     */
    private void animateContentFadeIn() {
        // The description and total fade from fully transparent. The no-animation path in
        // playEntrance sets the same alphas to 1 directly.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(descriptionText, "alpha", 0, 1f);
        alphaAnim.setDuration(500);

        ObjectAnimator rcAlphaAnim = ObjectAnimator.ofFloat(receivedView, "alpha", 0, 1f);
        rcAlphaAnim.setDuration(500);

        ObjectAnimator btnAlphaAnim = ObjectAnimator.ofFloat(optionLayout, "alpha", 0.5f, 1f);
        btnAlphaAnim.setDuration(500);

        // The description starts at the fireworks layout's y and slides to its own rest position.
        Point pointA = new Point(descriptionText.getX(), fireworks.getY());
        Point pointB = new Point(descriptionText.getX(), descriptionText.getY());
        ValueAnimator descriptionMove = ValueAnimator.ofObject(new PointEvaluator(), pointA, pointB);
        descriptionMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                descriptionText.setX(current.x);
                descriptionText.setY(current.y);
            }
        });
        descriptionMove.setDuration(500);

        // The total line starts halfway into the gap between its bottom and the button row. For y
        // 400, height 40 and option y 500: the gap is 60, so it starts at 430.
        Point pointRA = new Point(receivedView.getX(), receivedView.getY() + (optionLayout.getY() - receivedView.getY() - receivedView.getMeasuredHeight()) / 2);
        Point pointRB = new Point(receivedView.getX(), receivedView.getY());
        ValueAnimator receivedMove = ValueAnimator.ofObject(new PointEvaluator(), pointRA, pointRB);
        receivedMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                receivedView.setX(current.x);
                receivedView.setY(current.y);
            }
        });
        receivedMove.setDuration(500);

        // The button row starts halfway up toward the total line. With option y 500 and received y
        // 400, it starts at 450 and drops back to 500.
        Point pointCA = new Point(optionLayout.getX(), optionLayout.getY() - (optionLayout.getY() - receivedView.getY()) / 2);
        Point pointCB = new Point(optionLayout.getX(), optionLayout.getY());
        ValueAnimator optionMove = ValueAnimator.ofObject(new PointEvaluator(), pointCA, pointCB);
        optionMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point current = (Point) animation.getAnimatedValue();
                optionLayout.setX(current.x);
                optionLayout.setY(current.y);
            }
        });
        optionMove.setDuration(500);

        AnimatorSet animatorSet = new AnimatorSet();
        // All five animators run together for 500 ms. AnimatorSet also calls onAnimationEnd after
        // a cancel, so the listener is notified in either case.
        animatorSet.play(descriptionMove).with(receivedMove).with(optionMove).with(alphaAnim).with(rcAlphaAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 设置本次积分数量和总积分文案
     */
    public void setAmountAndTotal(String creditAmount, Spanned spanned) {
        // Only stored here; bindTexts shows them, hiding each view whose value is empty.
        this.creditAmountText = creditAmount;
        this.receivedSpanned = spanned;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
