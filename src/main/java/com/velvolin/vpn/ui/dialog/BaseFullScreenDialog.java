/*
 * Full-screen dialog base. onCreate stretches the window to match its parent in both directions
 * and, when a layout is supplied, sets it, runs initViews, installs the show listener, and then
 * runs initListeners. On show, if an effect was set and DeviceUtil does not request skipping, the
 * effect's animator runs on getContentView with the configured duration and callback.
 */
package com.velvolin.vpn.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.velvolin.vpn.ui.dialog.animation.DialogAnimator;
import com.velvolin.vpn.ui.listener.Callback;
import com.velvolin.vpn.util.DeviceUtil;

/**
 * 全屏对话框的基类
 */
public abstract class BaseFullScreenDialog extends BaseDialog {

    /**
     * The absolute value is passed to the animator. A value of -1 leaves the animator's own
     * duration unchanged.
     */
    private int duration = 700;
    private Callback animationCallback;

    private DialogEffect animationSource = null;


    public BaseFullScreenDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        this.getWindow().setAttributes(params);
        // With a layout id of 0, no hooks run and no show animation is installed.
        if (getLayoutRes() != 0) {
            setContentView(getLayoutRes());
            initViews();
            // A dialog holds a single show listener, so an OnShowListener set later, for example
            // in initListeners, replaces this one.
            setupShowListener();
            initListeners();
        }
    }

    /**
     * 设置显示监听器
     */
    private void setupShowListener() {
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The source is read when the dialog is shown, so setAnimationSource must be
                // called before show to take effect.
                if (animationSource != null) {
                    if (!DeviceUtil.shouldSkipAnimation()) {
                        applyAnimation(animationSource);
                    }
                }
            }
        });
    }


    private void applyAnimation(DialogEffect animationSource) {
        // A null content view means no animation runs.
        if (getContentView() != null) {
            DialogAnimator animator = animationSource.getAnimator();
            // With the default of 700, the animator gets setDuration(700).
            if (duration != -1) {
                animator.setDuration(Math.abs(duration));
            }
            animator.animate(getContentView(), animationCallback);
        }
    }

    /**
     * Returns this so it can be chained with the constructor.
     */
    public BaseFullScreenDialog setAnimationSource(DialogEffect effect) {
        this.animationSource = effect;
        return this;
    }

    public abstract int getLayoutRes();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract View getContentView();
}
