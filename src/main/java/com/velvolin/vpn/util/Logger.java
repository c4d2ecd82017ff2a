/*
 * Thin wrappers over android.util.Log at four levels. Each one passes the message through
 * String.valueOf, so a null message logs as the text "null" instead of reaching Log as null. The
 * forms without a tag use TAG, and log and logError forward to debug and error.
 */
package com.velvolin.vpn.util;

import android.util.Log;

/**
 * 日志工具，基于 android.util.Log；不带 tag 的方法使用默认 tag
 */
public class Logger {

    private static final String TAG = "OrgVPN";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void log(String msg) {
        // Same as debug with the default tag.
        debug(msg);
    }

    public static void logError(String msg) {
        // Same as error with the default tag.
        error(msg);
    }
}
