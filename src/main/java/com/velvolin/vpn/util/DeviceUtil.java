/*
 * Reads the global animator duration scale through the app context. All three methods are one test
 * under different names.
 */
package com.velvolin.vpn.util;

import android.provider.Settings;

/**
 * 系统关闭了动画（动画时长缩放为 0）时，shouldSkipAnimation 与 isAnimationDisabled 为 true，canAnimate 为 false
 */
public class DeviceUtil {

    public static boolean shouldSkipAnimation() {
        // Defaults to 1, so a missing setting counts as animation on.
        return Settings.Global.getFloat(AppHolder.getAppContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    public static boolean isAnimationDisabled() {
        return shouldSkipAnimation();
    }

    public static boolean canAnimate() {
        return !shouldSkipAnimation();
    }
}
