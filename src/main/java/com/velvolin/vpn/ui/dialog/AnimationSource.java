/*
 * Enum of dialog entrance effects. Its single constant hands out a fresh DialogAnimator on every
 * call.
 */
package com.velvolin.vpn.ui.dialog;

import com.velvolin.vpn.ui.dialog.animation.DialogAnimator;

/**
 * 可选的对话框动画效果
 */
public enum AnimationSource implements DialogEffect {

    /**
     * 报纸效果：旋转并放大进入
     */
    Newspager;

    @Override
    public DialogAnimator getAnimator() {
        return new DialogAnimator();
    }
}
