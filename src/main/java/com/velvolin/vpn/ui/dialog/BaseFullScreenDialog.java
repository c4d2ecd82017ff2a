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
public abstract class BaseFullScreenDialog extends BaseDialog2 {

    /**
     * The absolute value is passed to the animator. A value of -1 leaves the animator's own offset
     * unchanged.
     */
    private int offset = 700;
    private Callback animator;

    private DialogEffect animationSource = null;


    public BaseFullScreenDialog(Activity activity, int layoutRes) {
        super(activity, layoutRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Stretches the dialog window to match the parent in both width and height.
        WindowManager.LayoutParams dialogWindow = this.getWindow().getAttributes();
        dialogWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.width = WindowManager.LayoutParams.MATCH_PARENT;

        this.getWindow().setAttributes(dialogWindow);
        // With a zero layout id, no views, listeners or show animation are set up.
        if (getLayoutRes() != 0) {
            setContentView(getLayoutRes());
            initViews();
            setupShowListener();
            initListeners();
        }
    }

    /**
     * 设置显示监听器
     */
    private void setupShowListener() {
        // The effect is read when the dialog is shown, so setAnimationSource must be called before
        // show.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (animationSource != null) {
                    // Animation runs only when an effect is set and the device is not flagged to
                    // skip it.
                    if (!DeviceUtil.shouldSkipAnimation()) {
                        applyAnimation(animationSource);
                    }
                }
            }
        });
    }


    private void applyAnimation(DialogEffect animationSource) {
        // No animation is run when the subclass returns no content view.
        if (getContentView() != null) {
            DialogAnimator animator = animationSource.getAnimator();
            if (offset != -1) {
                animator.setOffset(Math.abs(offset));
            }
            animator.animate(getContentView(), this.animator);
        }
    }

    public BaseFullScreenDialog setAnimationSource(DialogEffect ass) {
        this.animationSource = ass;
        return this;
    }

    public abstract int getLayoutRes();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract View getContentView();
}
