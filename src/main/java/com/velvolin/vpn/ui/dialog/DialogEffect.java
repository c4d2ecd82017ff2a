package com.velvolin.vpn.ui.dialog;

import com.velvolin.vpn.ui.dialog.animation.DialogAnimator;

/**
 * 对话框的显示动画效果
 */
public interface DialogEffect {

    /**
     * Returns a new animator for each show, since callers set its duration.
     */
    DialogAnimator getAnimator();
}
