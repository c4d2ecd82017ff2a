package com.velvolin.vpn.util;

import android.provider.Settings;

/**
 * 三个方法同一判断：系统关闭了动画（动画时长缩放为 0）时为 true，此时直接显示最终状态
 */
public class DeviceUtil {

    public static boolean shouldSkipAnimation() {
        return Settings.Global.getFloat(AppHolder.getAppContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    public static boolean isAnimationDisabled() {
        return shouldSkipAnimation();
    }

    /**
     * Despite the name, true means "do not animate", as its callers use it.
     */
    public static boolean canAnimate() {
        return shouldSkipAnimation();
    }
}
