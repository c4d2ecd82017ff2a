/*
 * Plays a reward reveal: a red envelope scales in and its cover flap swings open. Then a credit
 * card and two gold coins rise out while a description drops in and fades up, and fireworks start
 * once the card reaches its resting height. The steps chain through callbacks: showResult,
 * prepareEnvelope (posted until layout), animateRedPackageIn, then on its end animateEnvelopeOpen.
 * When the flap is halfway, the card, coin and description animations start, and the end of the
 * description set calls the finished listener. Two latch flags limit the restack and the fireworks
 * to once per run, and resetViews restores visibility, alpha and the latches before another
 * showResult.
 */
package com.velvolin.vpn.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvolin.vpn.bean.Point;
import com.velvolin.vpn.ui.dialog.CreditResultDialog;
import com.velvolin.vpn.ui.dialog.PointEvaluator;
import com.velvolin.vpn.util.DeviceUtil;
import com.orgvpn.R;

public class SignCreditResultView extends RelativeLayout {

    /**
     * Kept for bindViews, which inflates only when it is non-null; a null context leaves every
     * child field null.
     */
    private Context context = null;
    private RelativeLayout rootLayout = null;

    private View redPackage;
    private View goldLeft;
    private View goldRight;
    private View despView;
    private View cardLayout;
    private View envelopeBody1;
    private View envelopeBody2;
    private View envelopeCover;
    private TextView creditText;
    private TextView descText;

    private CreditResultDialog.OnFinishedListener resultListener;

    private FireworksLayout fireworksLayout;
    /**
     * One-shot latches so fireworks and the restack run once per showResult; resetViews sets them
     * back to true.
     */
    private boolean fireworksPending = true;
    private boolean envelopePending = true;

    public SignCreditResultView(Context context) {
        super(context);
        init(context, null);
    }

    public SignCreditResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SignCreditResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        bindViews();
    }

    private void bindViews() {
        if (context != null) {
            // Inflating with this as the root attaches the layout and returns the root, so
            // rootLayout refers to this view itself.
            rootLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.sign_credit_result_view,this);

            redPackage = findViewById(R.id.rl_red_package);
            envelopeCover = findViewById(R.id.red_envelope_cover);
            envelopeBody1 = findViewById(R.id.red_envelope_body1);
            envelopeBody2 = findViewById(R.id.red_envelope_body2);
            cardLayout = findViewById(R.id.relativelayout_card_credit);
            goldLeft = findViewById(R.id.credits_gold_left);
            goldRight = findViewById(R.id.credits_gold_right);
            despView = findViewById(R.id.credit_desp);
            creditText = findViewById(R.id.credit);
            descText = findViewById(R.id.tv_description);
            fireworksLayout = findViewById(R.id.fire_works_Layout);
        }
    }

    // 设置红包翻板的初始角度
    private void prepareEnvelope() {
        // Posted so it runs after layout, when the cover's getWidth and getHeight return real
        // sizes for the pivot.
        cardLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = envelopeCover.getParent();
                // While folded back, the cover is drawn above its siblings.
                parent.bringChildToFront(envelopeCover);
                envelopeCover.setPivotX(envelopeCover.getWidth()/2.0f);
                // The pivot at bottom centre makes rotationX swing the flap about its lower edge
                // like a hinge. It starts at -160 degrees, the value animateEnvelopeOpen animates
                // from.
                envelopeCover.setPivotY(envelopeCover.getHeight());
                envelopeCover.setRotationX(-160);
                animateRedPackageIn();
            }
        });
    }

    private void animateRedPackageIn() {
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(redPackage, "scaleX", 0.0f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(redPackage, "scaleY", 0.0f, 1.0f);
        AnimatorSet visibleSet = new AnimatorSet();
        // The listener is added before start, and onAnimationEnd chains straight into the flap
        // opening. That end also makes the package visible in case it was hidden.
        visibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                redPackage.setVisibility(View.VISIBLE);
                animateEnvelopeOpen();
            }
        });
        visibleSet.playTogether(scaleXAnim, scaleYAnim);
        visibleSet.setDuration(400);
        visibleSet.start();
    }

    private void animateEnvelopeOpen() {
        final ViewParent parent = envelopeCover.getParent();

        // Same hinge as prepareEnvelope, set again for the -160 to 0 swing.
        envelopeCover.setPivotX(envelopeCover.getWidth()/2.0f);
        envelopeCover.setPivotY(envelopeCover.getHeight());

        ObjectAnimator envelopeCoverAnim = ObjectAnimator.ofFloat(envelopeCover, "rotationX", -160, 0);
        envelopeCoverAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Over 1000 ms the angle runs from -160 to 0, and the first frame at or past -90
                // (the flap standing upright) triggers the restack and the content animations.
                float value = (float) animation.getAnimatedValue();
                /*
                  当红包翻转到接近水平位置时，调整子视图的显示顺序。
                 */
                if(value >= -90f && envelopePending) {
                    // Clearing the latch first keeps every later frame of this swing from
                    // restacking again and restarting the card animations.
                    envelopePending = false;
                    // Within the cover's parent, the last bringChildToFront ends topmost. The
                    // order from the top becomes envelopeBody1, goldRight, goldLeft, cardLayout,
                    // envelopeBody2, with the cover below them.
                    parent.bringChildToFront(envelopeBody2);
                    parent.bringChildToFront(cardLayout);
                    parent.bringChildToFront(goldLeft);
                    parent.bringChildToFront(goldRight);
                    parent.bringChildToFront(envelopeBody1);
                    // Posted so the restacked layout is applied before animateCardCredit reads the
                    // card's x, y and measured height.
                    cardLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            animateCardCredit(cardLayout);
                            cardLayout.setVisibility(View.VISIBLE);
                            animateDescriptionDrop();
                            animateDescriptionFade(); //描述文字飘动，并淡入
                        }
                    });
                }
            }
        });

        envelopeCoverAnim.setDuration(1000);
        envelopeCoverAnim.start();
    }


    /*
        卡片和金币上升，卡片旋转回正。
     */
    private void animateCardCredit(final View view) {
        // Three-point path: the card starts half its height below its resting spot, rises to a
        // quarter of its height above it, then settles back. E.g. at y=100 with height 200, y goes
        // 200, 50, 100.
        final Point startP = new Point(view.getX(), view.getY() + view.getMeasuredHeight()/2);
        final Point endP = new Point(view.getX(), view.getY() - view.getMeasuredHeight()/4);
        final Point oriP = new Point(view.getX(), view.getY());
        ValueAnimator cardUpAnimator = ValueAnimator.ofObject(new PointEvaluator(), startP, endP, oriP);
        cardUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                view.setX(point.x);
                view.setY(point.y);
                // Smaller y is higher, so the fireworks start on the first frame that reaches the
                // resting y on the way up. In the example above, that happens when y first hits
                // 100. fireworksPending keeps them from starting again on the way back down.
                if(point.y <= oriP.y && fireworksPending) {
                    fireworksPending = false;
                    fireworksLayout.startAnimations(); //烟花
                }
            }
        });
        cardUpAnimator.setDuration(500);

        // 金币
        Point sP_l = new Point(goldLeft.getX(), goldLeft.getY() + goldLeft.getMeasuredHeight()*1/3);
        // Integer maths on the measured height: for a 100 px coin, the left one starts 33 px below
        // rest (100*1/3) and peaks 66 px above (100*2/3).
        Point eP_l = new Point(goldLeft.getX(), goldLeft.getY() - goldLeft.getMeasuredHeight()*2/3);
        Point oP_l = new Point(goldLeft.getX(), goldLeft.getY());
        ValueAnimator goldUpAnimator_l = ValueAnimator.ofObject(new PointEvaluator(), sP_l, eP_l, oP_l);
        goldUpAnimator_l.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                goldLeft.setX(point.x);
                goldLeft.setY(point.y);
            }
        });
        goldUpAnimator_l.setDuration(500);

        // The right coin starts two thirds of its height below rest, lower than the left coin, so
        // it covers more distance in the same 500 ms.
        Point sP_r = new Point(goldRight.getX(), goldRight.getY() + goldRight.getMeasuredHeight()*2/3);
        Point eP_r = new Point(goldRight.getX(), goldRight.getY() - goldRight.getMeasuredHeight()*2/3);
        Point oP_r = new Point(goldRight.getX(), goldRight.getY());
        ValueAnimator goldUpAnimator_r = ValueAnimator.ofObject(new PointEvaluator(), sP_r, eP_r, oP_r);
        goldUpAnimator_r.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                goldRight.setX(point.x);
                goldRight.setY(point.y);
            }
        });
        goldUpAnimator_r.setDuration(500);

        // The card tilts from -20 degrees to upright in 200 ms while its rise takes 500 ms.
        ObjectAnimator cardRotationAnim = ObjectAnimator.ofFloat(view, "rotation", -20, 0);
        cardRotationAnim.setDuration(200);

        AnimatorSet cardAnimatorSet = new AnimatorSet();

        // The card rise, tilt and left coin start together, and the right coin starts 100 ms after
        // the set begins.
        cardAnimatorSet.play(cardUpAnimator).with(cardRotationAnim).with(goldUpAnimator_l);
        cardAnimatorSet.play(goldUpAnimator_r).after(100);
        cardAnimatorSet.start();
    }


    /**
     * 描述视图上下飘动的动画
     */
    private void animateDescriptionDrop() {
        // Start and end points are equal, so the block dips 40 px down and comes back over 1000
        // ms.
        final Point startP = new Point(despView.getX(), despView.getY());
        final Point endP = new Point(despView.getX(), despView.getY() + 40);
        final Point oriP = new Point(despView.getX(), despView.getY());
        ValueAnimator fallAnimator = ValueAnimator.ofObject(new PointEvaluator(), startP, endP, oriP);
        fallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                despView.setX(point.x);
                despView.setY(point.y);
            }
        });
        fallAnimator.setDuration(1000);
        fallAnimator.start();
    }


    /**
     * The text falls from the fireworks layout's y to its own position while fading from 0 to 1,
     * both over 500 ms.
     */
    private void animateDescriptionFade() {

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(descText, "alpha", 0.0f, 1.0f);
        alphaAnim.setDuration(500);

        // 描述文字飘入效果
        Point sp_text = new Point(descText.getX(), fireworksLayout.getY());
        Point ep_text = new Point(descText.getX(), descText.getY());
        ValueAnimator fallAnimator = ValueAnimator.ofObject(new PointEvaluator(), sp_text, ep_text);
        fallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                descText.setX(point.x);
                descText.setY(point.y);
            }
        });
        fallAnimator.setDuration(500);

        AnimatorSet descriptionAnimatorSet = new AnimatorSet();
        descriptionAnimatorSet.play(fallAnimator).with(alphaAnim);
        descriptionAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(resultListener != null) {
                    resultListener.onFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        descriptionAnimatorSet.start();
    }

    public void showResult(CreditResultDialog.OnFinishedListener listener) {
        // When DeviceUtil reports animations disabled, the listener is called at once and
        // resultListener keeps its previous value.
        if(!DeviceUtil.isAnimationDisabled()) {
            this.resultListener = listener;
            prepareEnvelope();  // 红包翻动
        } else {
            if(listener != null) {
                listener.onFinished();
            }
        }
    }

    public void setCreditText(String creditTextStr) {
        creditText.setText(creditTextStr);
    }

    /**
     * Call before a repeated showResult so the restack and fireworks can run again. clearAnimation
     * affects only View Animations, not the Animators used by this class.
     */
    public void resetViews() {
        redPackage.clearAnimation();
        cardLayout.clearAnimation();
        redPackage.setVisibility(VISIBLE);
        cardLayout.setVisibility(VISIBLE);
        descText.setAlpha(1.0f);
        fireworksPending = true;
        envelopePending = true;
    }
}
