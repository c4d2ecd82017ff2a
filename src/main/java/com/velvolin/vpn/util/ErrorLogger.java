/*
 * Logs a throwable at error level, using its own text as the message and including its stack
 * trace.
 */
package com.velvolin.vpn.util;

import android.util.Log;

/**
 * 记录捕获到的异常
 */
public class ErrorLogger {

    public static void log(Throwable e) {
        // String.valueOf turns a null throwable into the text "null" for the message.
        Log.e("OrgVPN", String.valueOf(e), e);
    }
}
