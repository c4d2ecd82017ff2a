/*
 * Reports whether the device has a connected active network by reading the platform connectivity
 * service through AppHolder's application context; isOnline gives the same answer as
 * isNetworkAvailable.
 */
package com.velvolin.vpn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppHolder.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both end up as null, which
        // the next line turns into false instead of an exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 是否在线；为 false 时调用方发出 NetworkStateEvent 显示离线横幅
     */
    public static boolean isOnline() {
        return isNetworkAvailable();
    }
}
