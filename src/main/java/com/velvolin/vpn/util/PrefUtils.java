/*
 * Wraps one private SharedPreferences file for typed reads and writes. Every call looks the file
 * up again by name. Writes use apply(), which updates the in-memory values at once and saves to
 * disk in the background, so a read straight after a put already sees the new value.
 */
package com.velvolin.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写工具
 */
public class PrefUtils {

    private static final String PREF_NAME = "orgvpn_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * As with SharedPreferences in general, reading a key with a different type from the one it
     * was stored with throws ClassCastException; it does not fall back to the default.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * 未设置时返回 null
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /**
     * Boolean overload of get; it returns exactly what getBoolean returns.
     */
    public static boolean get(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    /**
     * Unlike getString, this lets the caller choose the fallback for an unset key instead of
     * getting null.
     */
    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
