/*
 * Builds readable strings from Build, such as "Android 9 (API 28)", and the manufacturer followed
 * by the model.
 */
package com.velvolin.vpn.util;

import android.os.Build;

/**
 * 设备信息，写入反馈日志
 */
public class DeviceInfo {

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
